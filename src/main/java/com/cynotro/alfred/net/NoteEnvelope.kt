package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/** Generic { "ok": bool, "note": {...}, ... } wrapper. */
@Serializable
data class NoteEnvelope(
    val ok: Boolean = true,
    val note: Note? = null,
    val ack: String? = null,
)
