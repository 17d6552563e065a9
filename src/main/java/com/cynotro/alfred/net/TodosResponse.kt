package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only serverTime is renamed, from the server_time key.
 */
@Serializable
data class TodosResponse(
    val ok: Boolean = true,
    val todos: List<Todo> = emptyList(),
    val meta: TodosMeta = TodosMeta(),
    val count: Int = 0,
    val watermark: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
    val timezone: String? = null,
)
