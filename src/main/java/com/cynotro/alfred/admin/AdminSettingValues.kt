/*
 * Admin settings for unknown-caller handling, voice tools, guests and cache alerts, each mapped to
 * a snake_case serialized key.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills any missing key, e.g. an alert threshold of 100000
 * tokens.
 */
@Serializable
data class AdminSettingValues(
    @SerialName("unknown_caller_policy") val unknownCallerPolicy: String = AdminSettingKeys.POLICY_TAKE_MESSAGE,
    @SerialName("voice_tools_enabled") val voiceToolsEnabled: Boolean = true,
    @SerialName("guests_enabled") val guestsEnabled: Boolean = true,
    @SerialName("notify_unknown_call") val notifyUnknownCall: Boolean = false,
    @SerialName("cache_alerts_enabled") val cacheAlertsEnabled: Boolean = true,
    @SerialName("cache_alert_min_tokens") val cacheAlertMinTokens: Int = 100000,
)
