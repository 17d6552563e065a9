package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One paired device. Only id is required; status is never_used, idle, revoked or seen, and a
 * missing caller name decodes as blank.
 */
@Serializable
data class AdminDevice(
    val id: Int,
    val label: String = "",
    val status: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("revoked_at") val revokedAt: String? = null,
    @SerialName("caller_name") val callerName: String = "",
    @SerialName("is_this_device") val isThisDevice: Boolean = false,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
