package com.cynotro.alfred.voice

import com.cynotro.alfred.net.Note

/** Row-level callbacks for a note in the list. */
interface NoteRowActions {
    /** Cancels the given note. */
    fun onCancelNote(note: Note)

    /** Opens the given note. */
    fun onOpenNote(note: Note)
}
