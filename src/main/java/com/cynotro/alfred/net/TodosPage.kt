package com.cynotro.alfred.net

/** A response plus its ETag, if any. */
data class TodosPage(
    val response: TodosResponse,
    val etag: String? = null,
)
