package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/**
 * A body missing these fields decodes as ok with no comments.
 */
@Serializable
data class TodoCommentsResponse(
    val ok: Boolean = true,
    val comments: List<TodoComment> = emptyList(),
)
