package com.cynotro.alfred.voice

/** Everything the face needs to show — a pure snapshot, easy to test and render. */
data class VoiceUi(
    val mode: VoiceMode = VoiceMode.LISTENING,
    val transcript: String = "",
    val remainingMs: Long = 0L,
    val notice: String? = null,
    val ack: String? = null,
    val noteId: Int? = null,
    val holdUntilMs: Long? = null,
    val queued: Boolean = false,
    val error: String? = null,
) {
    /**
     * With every field defaulted, a bare VoiceUi() reports listening, since LISTENING is the
     * default mode.
     */
    val isListening: Boolean get() = mode == VoiceMode.LISTENING
    val isTextMode: Boolean get() = mode == VoiceMode.TEXT
    /**
     * isNotBlank, so a transcript of only spaces or newlines counts as no words.
     */
    val hasWords: Boolean get() = transcript.isNotBlank()

    /** Countdown shown when the capture auto-stops — rounds up so 6s, not 5.9s. */
    val remainingSeconds: Int get() = ((remainingMs + 999) / 1000).toInt()

    /** Seconds until the hold releases, measured from [now] in milliseconds. */
    fun holdSecondsLeft(now: Long): Int = NoteDetailUi.secondsLeftMs(holdUntilMs, now)

    /** A just-saved note can still be undone while its hold runs. */
    val canCancelHold: Boolean get() = noteId != null && holdUntilMs != null
}
