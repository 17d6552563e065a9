package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A note as delivered by the server.
 *
 * Status moves from `received` (the default) through `holding` to one of the terminal
 * statuses `settled`, `answered`, `cancelled` or `failed`.
 */
@Serializable
data class Note(
    val id: Int,
    val text: String = "",
    @SerialName("client_msg_id") val clientMsgId: String? = null,
    val source: String? = null,
    val status: String = "received",
    val intent: String? = null,
    val ack: String? = null,
    val hint: String? = null,
    val target: NoteTarget? = null,
    @SerialName("project_id") val projectId: Int? = null,
    @SerialName("environment_id") val environmentId: String? = null,
    @SerialName("hold_until") val holdUntil: String? = null,
    val error: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("settled_at") val settledAt: String? = null,
) {
    /** Still in the `holding` status. */
    val isHolding get() = status == "holding"

    /** Terminal — the status is one of [TERMINAL_NOTE_STATUSES]. */
    val isTerminal get() = status in TERMINAL_NOTE_STATUSES

    /**
     * Status checks are exact, case-sensitive string matches, so a status outside these names,
     * including an unknown one from the server, counts as neither holding nor terminal. A note
     * sent without a status decodes as `received`, which is not terminal.
     */
    companion object {
        /** Terminal statuses — a note in one of these makes no further transitions. */
        val TERMINAL_NOTE_STATUSES = setOf("settled", "answered", "cancelled", "failed")

        const val SOURCE_SMS = "sms"
    }
}
