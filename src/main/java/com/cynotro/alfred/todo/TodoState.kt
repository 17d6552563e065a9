package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.net.TodosResponse
import java.time.ZoneId

/**
 * What the TODO screen renders.
 */
data class TodoState(
    val page: TodosResponse? = null,
    /** The ETag of the current page, if any. */
    val etag: String? = null,
    val loading: Boolean = false,
    /** Time of the last successful refresh. */
    val syncedAt: Long? = null,
    /** Error message to show, if any. */
    val error: String? = null,
    /** True when the server couldn't be reached. */
    val offline: Boolean = false,
    /** Todo ids with a queued mutation. */
    val queued: Set<Int> = emptySet(),
    /** Todo ids whose last mutation failed. */
    val failed: Set<Int> = emptySet(),
    /** IANA zone id from config, used when the page has no zone. */
    val configZone: String? = null,
) {
    /**
     * Empty when no page is loaded.
     */
    val todos: List<Todo> get() = page?.todos ?: emptyList()
    val isEmpty: Boolean get() = todos.none { it.isOpen }

    /** Whether a page has been loaded at all. */
    val hasData: Boolean get() = page != null

    /** The board's zone — the server's IANA name when it sent one, else [configZone], else the
     *  device's. Falls back to the device's zone if the id is invalid. */
    val zone: ZoneId
        get() {
            // An unknown or malformed id makes ZoneId.of throw, which falls back to the device
            // zone.
            return runCatching {
                // A blank server zone falls through to config.
                val name = page?.timezone?.takeIf { it.isNotBlank() }
                    ?: configZone
                    ?: ZoneId.systemDefault().id
                ZoneId.of(name)
            }.getOrDefault(ZoneId.systemDefault())
        }
}
