package com.cynotro.alfred.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One queued operation. Its snake_case keys are declared with `@SerialName` explicitly.
 */
@Serializable
data class OutboxEntry(
    val id: String,
    val kind: OutboxKind,
    /** The op-specific body. */
    val payload: JsonObject = JsonObject(emptyMap()),
    @SerialName("target_id") val targetId: Int? = null,
    @SerialName("local_id") val localId: Int? = null,
    val label: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    val attempts: Int = 0,
    /** Counted apart from [attempts], which keeps the total. */
    @SerialName("hard_attempts") val hardAttempts: Int = 0,
    val state: OutboxState = OutboxState.QUEUED,
    @SerialName("last_error") val lastError: String? = null,
    /** Epoch-ms of the earliest next try. */
    @SerialName("next_attempt_at") val nextAttemptAt: Long = 0,
) {
    /**
     * Only QUEUED counts, so an entry in any other state is never due, whatever its nextAttemptAt
     * holds.
     */
    val isQueued get() = state == OutboxState.QUEUED

    /**
     * A FAILED entry is not queued, so isDue stays false for it until its state goes back to
     * QUEUED.
     */
    val isFailed get() = state == OutboxState.FAILED

    /** Whether it may be tried now: queued, and its next try is not in the future. */
    fun isDue(now: Long) = isQueued && nextAttemptAt <= now
}
