/*
 * Shared string constants: six setting key names (the KEY_ entries) and two policy value strings
 * (the POLICY_ entries), kept in one place so every user spells them identically.
 */
package com.cynotro.alfred.admin

object AdminSettingKeys {
    const val KEY_POLICY = "unknown_caller_policy"
    const val KEY_NOTIFY = "notify_unknown_call"
    const val KEY_CACHE_ALERTS = "cache_alerts_enabled"
    const val KEY_CACHE_TOKENS = "cache_alert_min_tokens"
    const val KEY_VOICE_TOOLS = "voice_tools_enabled"
    const val KEY_GUESTS = "guests_enabled"

    const val POLICY_REJECT = "reject"
    const val POLICY_TAKE_MESSAGE = "take_message"
}
