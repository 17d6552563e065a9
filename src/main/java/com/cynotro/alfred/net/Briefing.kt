/*
 * Describes one briefing decoded from JSON with snake_case keys, plus a derived delivery flag.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so any other key may be absent from the JSON without a decoding error.
 */
@Serializable
data class Briefing(
    val id: Int,
    val content: String = "",
    val project: String? = null,
    @SerialName("project_id") val projectId: Int? = null,
    val kind: String = "briefing",
    @SerialName("thread_id") val threadId: String? = null,
    @SerialName("environment_id") val environmentId: String? = null,
    @SerialName("inbox_id") val inboxId: Int? = null,
    @SerialName("todo_id") val todoId: Int? = null,
    @SerialName("comment_id") val commentId: Int? = null,
    val url: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("delivered_at") val deliveredAt: String? = null,
    @SerialName("delivered_via") val deliveredVia: String? = null,
) {
    /**
     * Judged by deliveredAt alone; deliveredVia is not consulted.
     */
    val isUndelivered: Boolean get() = deliveredAt == null
}
