/*
 * Holds a decoded note-detail response: the required note, its status label, events and optional
 * live data.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only note lacks a default, so decoding fails without it while other absent fields take defaults.
 */
@Serializable
data class NoteDetail(
    val ok: Boolean = true,
    val note: Note,
    @SerialName("status_label") val statusLabel: String = "",
    val done: Boolean = true,
    val events: List<NoteEvent> = emptyList(),
    val live: NoteLive? = null,
)
