package com.cynotro.alfred.voice

import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The voice screen's state machine. No I/O: the fragment feeds it recogniser events, the clock
 * and send outcomes, and renders [ui].
 */
class VoiceMachine {
    private val _ui = MutableStateFlow(VoiceUi())
    val ui: StateFlow<VoiceUi> = _ui.asStateFlow()

    /** The current snapshot. */
    val state: VoiceUi get() = _ui.value

    /** When the countdown sends, in epoch milliseconds. */
    private var deadlineMs = 0L

    /** Opens a capture: listening when speech can be heard, otherwise the editor with a notice. */
    fun start(available: Boolean, micGranted: Boolean) {
        _ui.value = VoiceUi(
            mode = if (available && micGranted) VoiceMode.LISTENING else VoiceMode.TEXT,
            notice = when {
                !available -> NO_RECOGNIZER
                !micGranted -> NO_MIC
                else -> null
            },
        )
    }

    /** "Another": starts over with an empty transcript. */
    fun reset(available: Boolean, mic: Boolean) = start(available, mic)

    fun onPartial(text: String) {
        if (state.mode != VoiceMode.LISTENING) return
        _ui.value = state.copy(transcript = text)
    }

    /** Words start the countdown to [nowMs] + [COUNTDOWN_MS]; no words open the editor. */
    fun onFinal(text: String, nowMs: Long) {
        if (state.mode != VoiceMode.LISTENING) return
        if (text.isBlank()) {
            _ui.value = state.copy(mode = VoiceMode.TEXT, error = NOTHING_HEARD)
            return
        }
        deadlineMs = nowMs + COUNTDOWN_MS
        _ui.value = state.copy(mode = VoiceMode.COUNTDOWN, transcript = text, remainingMs = COUNTDOWN_MS)
    }

    /** Counts down; true once the deadline has passed, and the machine is then SENDING. */
    fun tick(nowMs: Long): Boolean {
        if (state.mode != VoiceMode.COUNTDOWN) return false
        val left = deadlineMs - nowMs
        if (left > 0) {
            _ui.value = state.copy(remainingMs = left)
            return false
        }
        _ui.value = state.copy(mode = VoiceMode.SENDING, remainingMs = 0L)
        return true
    }

    /** A tap during the countdown stops it and opens the editor; false in any other mode. */
    fun tapDuringCountdown(): Boolean {
        if (state.mode != VoiceMode.COUNTDOWN) return false
        _ui.value = state.copy(mode = VoiceMode.TEXT, remainingMs = 0L)
        return true
    }

    fun listenAgain() {
        _ui.value = VoiceUi(mode = VoiceMode.LISTENING)
    }

    /** Opens the editor, keeping what was heard. */
    fun switchToText() {
        _ui.value = state.copy(mode = VoiceMode.TEXT, remainingMs = 0L, notice = null)
    }

    fun sendTyped(text: String) {
        _ui.value = state.copy(mode = VoiceMode.SENDING, transcript = text, remainingMs = 0L, error = null)
    }

    /** [holdUntilMs] is set while the server holds the note, which can be cancelled until then. */
    fun onSent(ack: String?, noteId: Int?, holdUntilMs: Long?, queued: Boolean) {
        _ui.value = state.copy(
            mode = VoiceMode.SENT, ack = ack, noteId = noteId, holdUntilMs = holdUntilMs,
            queued = queued, error = null,
        )
    }

    /** Back to the editor with the reason; the fragment puts the text back. */
    fun onSendFailed(msg: String) {
        _ui.value = state.copy(mode = VoiceMode.TEXT, error = msg)
    }

    /** The held note was cancelled: the hold is cleared and the server's ack shows. */
    fun onHoldCancelled(ack: String?) {
        _ui.value = state.copy(ack = ack ?: CANCELLED, holdUntilMs = null)
    }

    /** A recogniser error while listening opens the editor with what went wrong. */
    fun onError(code: Int) {
        if (state.mode != VoiceMode.LISTENING) return
        _ui.value = state.copy(mode = VoiceMode.TEXT, error = messageFor(code))
    }

    private fun messageFor(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> NOTHING_HEARD
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> NO_MIC
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "Speech recognition needs a connection — type it instead."
        else -> "Speech recognition stopped (error $code) — type it instead."
    }

    companion object {
        /** How long a final transcript waits before it is sent. */
        const val COUNTDOWN_MS = 3_000L

        internal const val NO_RECOGNIZER = "Speech recognition isn't available on this phone — type your note."
        internal const val NO_MIC = "Microphone access is off — type your note."
        internal const val NOTHING_HEARD = "Didn't catch that — type it instead."
        internal const val CANCELLED = "Cancelled."
    }
}
