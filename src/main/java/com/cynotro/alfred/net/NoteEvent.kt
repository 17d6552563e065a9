package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/**
 * A single note event. Every field has a default, so any of them may be absent when decoding.
 *
 * - pending: the event is still in flight
 */
@Serializable
data class NoteEvent(
    val at: String? = null,
    val kind: String = "",
    val label: String = "",
    val detail: String? = null,
    val url: String? = null,
    val pending: Boolean = false,
)
