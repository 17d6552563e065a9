package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Quick notes list response — `{ok, notes, count, watermark, server_time}`. */
@Serializable
data class QuickNotesResponse(
    val ok: Boolean = true,
    val notes: List<QuickNote> = emptyList(),
    val count: Int = 0,
    val watermark: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
)
