package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A threaded comment/question on a Todo. A `question` is "open" until it has an `answeredAt` time. */
@Serializable
data class TodoComment(
    val id: Int,
    @SerialName("todo_id") val todoId: Int = 0,
    val kind: String = "comment",                 // "comment" | "question"
    val body: String = "",
    val author: String = "",
    @SerialName("author_is_owner") val authorIsOwner: Boolean = false,
    @SerialName("reply_to") val replyTo: Int? = null,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * Only a null answeredAt counts as unanswered, and kind must equal "question" exactly, so
     * comments and any other kind are never open.
     */
    val isOpenQuestion: Boolean get() = kind == "question" && answeredAt == null
}
