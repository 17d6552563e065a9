package com.cynotro.alfred.voice

import com.cynotro.alfred.net.Note
import com.cynotro.alfred.net.NoteAck

/**
 * What happened to one note.
 *
 *  - [Sent]   — delivered; carries the server's acknowledgement.
 *  - [Queued] — saved on-device instead, with a message for the user.
 *  - [Failed] — not delivered, with a message for the user.
 */
sealed class NoteOutcome {
    data class Sent(val ack: NoteAck, val note: Note) : NoteOutcome()
    data class Queued(val note: Note, val message: String) : NoteOutcome()
    /**
     * Unlike Sent and Queued, Failed carries no Note, so a caller handling it has only the
     * message.
     */
    data class Failed(val message: String) : NoteOutcome()
}
