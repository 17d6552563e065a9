package com.cynotro.alfred.data

import com.cynotro.alfred.net.NoteAck
import com.cynotro.alfred.net.QuickNote
import com.cynotro.alfred.net.Todo

/**
 * Outcome of applying one outbox entry: an acknowledged write carrying the
 * server's result, or a rejection with its reason.
 */
sealed class OutboxApplied {
    /**
     * Every outcome, accepted or rejected, keeps the entry it came from, so it can be matched back
     * to the outbox.
     */
    abstract val entry: OutboxEntry

    /**
     * There is one success case per kind of write, each holding what the server returned for it.
     */
    data class NoteOk(override val entry: OutboxEntry, val ack: NoteAck) : OutboxApplied()
    data class QuickNoteOk(override val entry: OutboxEntry, val note: QuickNote) : OutboxApplied()
    data class TodoOk(override val entry: OutboxEntry, val todo: Todo) : OutboxApplied()

    /** The server refused this write; [reason] says why. */
    data class Rejected(override val entry: OutboxEntry, val reason: String) : OutboxApplied()
}
