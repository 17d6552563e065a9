package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Live thread state attached to a note; every field has a default, so any of
// them may be absent on the wire.
@Serializable
data class NoteLive(
    val kind: String = "t3_thread",
    @SerialName("thread_id") val threadId: String? = null,
    val title: String? = null,
    val state: String? = null,
    val busy: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("last_message") val lastMessage: NoteLiveMessage? = null,
    @SerialName("last_error") val lastError: String? = null,
    val url: String? = null,
    val unreachable: String? = null,
)
