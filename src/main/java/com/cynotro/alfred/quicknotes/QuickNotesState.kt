package com.cynotro.alfred.quicknotes

import com.cynotro.alfred.net.QuickNote

/**
 * Snapshot of the Quick Notes screen.
 */
data class QuickNotesState(
    val notes: List<QuickNote> = emptyList(),
    val loading: Boolean = false,
    val syncedAt: Long? = null,
    val error: String? = null,
    val offline: Boolean = false,
)
