package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/** Responses wrapped in `{ok, note?, created?}`. */
@Serializable
data class QuickNoteEnvelope(
    val ok: Boolean = true,
    val note: QuickNote? = null,
    val created: Boolean? = null,
)
