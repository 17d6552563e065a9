package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Embedded caller reference in call/message lists. */
@Serializable
data class AdminCallerRef(
    val id: Int,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("is_owner") val isOwner: Boolean = false,
)
