package com.cynotro.alfred.voice

/** Where the voice screen is in one capture. */
enum class VoiceMode {
    /** The recogniser is on; partial words show as they come. */
    LISTENING,

    /** The editor is open, for a typed note or a transcript to correct. */
    TEXT,

    /** A final transcript waits out a short countdown before it is sent. */
    COUNTDOWN,

    /** The note is on its way. */
    SENDING,

    /** The note was sent or queued; the ack shows and "Another" starts over. */
    SENT,
}
