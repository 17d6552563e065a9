package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An open question as sent by the server.
@Serializable
data class OpenQuestion(
    val id: Int,
    val author: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
