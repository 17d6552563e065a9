/*
 * Serializable setting limits: JSON key cache_alert_min_tokens decodes to an AdminIntRange, or
 * AdminIntRange() when the key is missing.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingLimits(
    @SerialName("cache_alert_min_tokens") val cacheAlertMinTokens: AdminIntRange = AdminIntRange(),
)
