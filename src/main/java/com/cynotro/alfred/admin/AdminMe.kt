package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Caller identity, admin flag and supported features. client and caller are required; the rest have defaults.
 */
@Serializable
data class AdminMe(
    val ok: Boolean = true,
    val admin: Boolean = false,
    @SerialName("api_version") val apiVersion: Int = 1,
    val client: AdminClientRef,
    val caller: AdminCallerRef,
    val features: List<String> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
)
