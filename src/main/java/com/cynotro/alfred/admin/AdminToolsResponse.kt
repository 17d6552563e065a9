package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Admin tool listing with its presets and the default preset. */
@Serializable
data class AdminToolsResponse(
    val ok: Boolean = true,
    val tools: List<AdminTool> = emptyList(),
    val presets: List<AdminPreset> = emptyList(),
    @SerialName("default_preset") val defaultPreset: String = "ask",
)
