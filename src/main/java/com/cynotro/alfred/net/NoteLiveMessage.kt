/*
 * Serializable message record; any field missing from decoded input falls back to its declared
 * default.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

@Serializable
data class NoteLiveMessage(
    val role: String = "assistant",
    val at: String? = null,
    val text: String = "",
)
