package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One tool as the server classifies it. */
@Serializable
data class AdminTool(
    val name: String = "",
    val group: String = "",
    val kind: String = "",
    @SerialName("guest_usable") val guestUsable: Boolean = false,
    val label: String = "",
    val consequence: String = "",
)
