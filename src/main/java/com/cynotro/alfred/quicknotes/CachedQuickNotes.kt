package com.cynotro.alfred.quicknotes

import com.cynotro.alfred.net.QuickNote
import kotlinx.serialization.Serializable

/** A cached snapshot of the notes list together with its etag. */
@Serializable
data class CachedQuickNotes(
    val notes: List<QuickNote> = emptyList(),
    val etag: String? = null,
)
