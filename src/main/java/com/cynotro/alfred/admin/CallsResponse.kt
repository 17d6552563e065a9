package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A list of calls plus an optional `next_before_id` cursor for fetching the next page.
 */
@Serializable
data class CallsResponse(
    val ok: Boolean = true,
    val count: Int = 0,
    @SerialName("next_before_id") val nextBeforeId: Long? = null,
    val calls: List<AdminCall> = emptyList(),
)
