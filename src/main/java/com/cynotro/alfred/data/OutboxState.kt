package com.cynotro.alfred.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether an outbox row is still queued or has failed. */
@Serializable
enum class OutboxState {
    /**
     * Stored names: renaming one breaks decoding of saved rows.
     */
    @SerialName("queued") QUEUED,
    @SerialName("failed") FAILED,
}
