package com.cynotro.alfred.todo

import com.cynotro.alfred.net.TodosResponse
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of them still deserializes.
 */
@Serializable
data class CachedTodos(
    val page: TodosResponse = TodosResponse(),
    val etag: String? = null,
    val syncedAt: Long? = null,
)
