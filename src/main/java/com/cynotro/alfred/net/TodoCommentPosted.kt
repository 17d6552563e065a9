package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/**
 * When decoding, only comment must be present; other fields take their defaults if absent.
 */
@Serializable
data class TodoCommentPosted(
    val ok: Boolean = true,
    val created: Boolean = true,
    val comment: TodoComment,
    val todo: Todo? = null,
    val relayed: Relayed? = null,
) {
    @Serializable
    data class Relayed(val channel: String = "")
}
