package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * A named admin preset: a [key], a human [label] and [description], and
 * the list of [tools] it selects. Every field is optional when decoded.
 */
@Serializable
data class AdminPreset(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    val tools: List<String> = emptyList(),
)
