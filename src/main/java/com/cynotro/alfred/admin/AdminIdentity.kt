package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A known identity shown in the admin directory.
 */
@Serializable
data class AdminIdentity(
    val id: Int,
    val channel: String = "",
    @SerialName("external_id") val externalId: String = "",
    val display: String = "",
    val label: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    // Per-contact SMS opt-in; defaults off when omitted.
    @SerialName("sms_enabled") val smsEnabled: Boolean = false,
    @SerialName("sms_opt_out_at") val smsOptOutAt: String? = null,
)
