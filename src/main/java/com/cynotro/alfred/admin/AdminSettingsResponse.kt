package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * The admin settings payload: current values, per-setting metadata, option sets, limits, and
 * live timing.
 */
@Serializable
data class AdminSettingsResponse(
    val ok: Boolean = true,
    val settings: AdminSettingValues = AdminSettingValues(),
    val meta: Map<String, AdminSettingMeta?> = emptyMap(),
    val options: AdminSettingOptions = AdminSettingOptions(),
    val limits: AdminSettingLimits = AdminSettingLimits(),
    val effective: AdminSettingTiming = AdminSettingTiming(),
)
