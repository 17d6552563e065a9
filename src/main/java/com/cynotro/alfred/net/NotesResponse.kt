/*
 * Serializable notes listing; fields absent from the JSON take the defaults shown.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

@Serializable
data class NotesResponse(
    val ok: Boolean = true,
    val count: Int = 0,
    val notes: List<Note> = emptyList(),
)
