package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only inbox_id is required when decoding; every other field falls back to its default if absent.
 */
@Serializable
data class NoteAck(
    val ok: Boolean = true,
    @SerialName("inbox_id") val inboxId: Int,
    val status: String = "received",        // "received" | "holding"
    val intent: String? = null,
    val ack: String? = null,
    @SerialName("hold_until") val holdUntil: String? = null,
    val target: NoteTarget? = null,
    /** True when this ack is for a replayed note. */
    val replay: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so any other status string reads as not holding.
     */
    val isHolding: Boolean get() = status == "holding"
}
