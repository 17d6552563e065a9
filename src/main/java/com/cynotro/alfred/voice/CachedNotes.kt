package com.cynotro.alfred.voice

import com.cynotro.alfred.net.Note
import kotlinx.serialization.Serializable

/** On-device cache of the notes list. */
@Serializable
data class CachedNotes(
    val notes: List<Note> = emptyList(),
)
