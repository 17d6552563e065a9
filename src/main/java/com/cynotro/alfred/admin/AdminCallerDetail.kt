/*
 * Holds one caller's full detail record as decoded by kotlinx.serialization, with each snake_case
 * JSON key mapped onto a camelCase property through SerialName. Nested identities, grants,
 * devices, recent calls and warning details decode into their own serializable types.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so an absent key decodes as an empty string, empty list,
 * false or null. Nullable allowedTools can tell a missing list apart from an empty one.
 */
@Serializable
data class AdminCallerDetail(
    val id: Int,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("is_owner") val isOwner: Boolean = false,
    val disabled: Boolean = false,
    @SerialName("disabled_at") val disabledAt: String? = null,
    val notes: String? = null,
    @SerialName("todo_party") val todoParty: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val identities: List<AdminIdentity> = emptyList(),
    val grants: List<AdminGrant> = emptyList(),
    @SerialName("grants_mode") val grantsMode: String = "",
    @SerialName("tools_mode") val toolsMode: String = "",
    @SerialName("allowed_tools") val allowedTools: List<String>? = null,
    @SerialName("tools_preset") val toolsPreset: String? = null,
    val devices: List<AdminDevice> = emptyList(),
    @SerialName("recent_calls") val recentCalls: List<AdminRecentCall> = emptyList(),
    val warnings: List<String> = emptyList(),
    @SerialName("warning_details") val warningDetails: List<AdminWarningDetail> = emptyList(),
)
