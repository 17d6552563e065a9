package com.cynotro.alfred.voice

import com.cynotro.alfred.net.Note

/**
 * Notes screen state: the notes shown, whether a load is in progress, when the list was last
 * synced, and the last error, if any.
 */
data class NotesState(
    val notes: List<Note> = emptyList(),
    val loading: Boolean = false,
    val syncedAt: Long? = null,
    val error: String? = null,
)
