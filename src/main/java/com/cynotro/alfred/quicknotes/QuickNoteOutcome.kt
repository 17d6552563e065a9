package com.cynotro.alfred.quicknotes

import com.cynotro.alfred.net.QuickNote

/**
 * The outcome of a Quick Note server mutation attempt:
 *  - [Ok] / [Queued] / [Failed] / [Stale].
 */
sealed class QuickNoteOutcome {
    /** Server accepted the change. [note] is the returned row, if any. */
    data class Ok(val note: QuickNote?) : QuickNoteOutcome()

    /** Deferred instead of applied on the server. [message] is the user-facing text. */
    data class Queued(val message: String) : QuickNoteOutcome()

    /** The change was based on an out-of-date copy of the note. Carries no payload. */
    data object Stale : QuickNoteOutcome()

    /** The change was rejected. [message] is the user-facing text. */
    data class Failed(val message: String) : QuickNoteOutcome()
}
