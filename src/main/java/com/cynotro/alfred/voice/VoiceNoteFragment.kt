/*
 * Records a note by speech recognition or by typing, posts it through NotesStore, and lists recent
 * notes from the server. VoiceMachine holds the mode, transcript and send results; the fragment
 * feeds it permission answers, speech callbacks, taps and post outcomes, and redraws whenever its
 * ui flow emits. Coroutines tied to the view lifecycle collect machine and notes state, poll
 * history every POLL_MS while started, and run the send countdown and hold timer. Listening begins
 * only after the mic permission check, and the SpeechController is released on stop, on view
 * destruction, on a panel tap during the countdown, on switching to text, on "another", and after
 * a send outcome while the view still exists.
 */
package com.cynotro.alfred.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentVoiceNoteBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.Note
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Send a note to Alfred, by voice or by typing.
 *
 * Both modes share one editor, so a transcript can be corrected in text mode
 * before it is sent.
 */
class VoiceNoteFragment : Fragment(R.layout.fragment_voice_note), NoteRowActions {

    /**
     * Non-null only between onViewCreated and onDestroyView; speech callbacks and coroutines can
     * fire outside that window, so they check this field before touching views.
     */
    private var _binding: FragmentVoiceNoteBinding? = null
    /**
     * Throws if read while _binding is null, which is why late-running code reads _binding
     * instead.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    internal lateinit var notes: NotesStore
    private lateinit var adapter: RecentNotesAdapter
    /**
     * Created with the fragment instance, not the view, so mode and transcript survive the view
     * being destroyed and rebuilt.
     */
    internal val machine = VoiceMachine()

    /**
     * Created lazily by beginListening and reused; onStop releases it but keeps the reference, and
     * only onDestroyView clears it.
     */
    private var speech: SpeechController? = null
    private var countdownJob: Job? = null
    private var holdJob: Job? = null
    /**
     * Decides the source sent with a note; only render changes it, true on TEXT and false on
     * LISTENING.
     */
    private var typed = false
    /**
     * startCapture checks this so it prompts only once per fragment instance; onSwitchTapped sets
     * it but prompts regardless.
     */
    private var askedForMic = false
    /**
     * Saved in onStart and put back in onStop.
     */
    private var previousSoftInput = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED

    /** Starts listening once the mic permission is answered, whatever the answer. */
    private val requestMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (_binding == null) return@registerForActivityResult
        // Calls start again with the real answer, replacing the provisional start(available,
        // false) made in startCapture while the dialog was up.
        machine.start(recognitionAvailable(), granted)
        if (granted) beginListening() else focusEditor()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentVoiceNoteBinding.bind(view)
        notes = NotesStore.get(requireContext())

        adapter = RecentNotesAdapter(this)
        binding.voiceNotes.layoutManager = LinearLayoutManager(requireContext())
        binding.voiceNotes.adapter = adapter

        binding.voiceBack.setOnClickListener { findNavController().navigateUp() }
        binding.voicePanel.setOnClickListener { onPanelTapped() }
        binding.voiceSwitch.setOnClickListener { onSwitchTapped() }
        binding.voiceSend.setOnClickListener { onSendTapped() }
        binding.voiceCancelHold.setOnClickListener { cancelHeldNote() }
        binding.voiceText.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEND) {
                onSendTapped()
                true
            } else {
                false
            }
        }

        // Each collector starts when the view reaches STARTED and is cancelled below it;
        // collectLatest drops an unfinished render when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                machine.ui.collectLatest { render(it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                notes.state.collectLatest { renderNotes(it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Load the stored history, then poll the server while started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs again on every return to STARTED, before the first refresh; stopping
                // cancels the loop at its delay.
                notes.hydrate()
                while (true) {
                    notes.refresh()
                    delay(POLL_MS)
                }
            }
        }

        // Runs on every view creation, so coming back from the back stack opens capture again.
        startCapture()
    }

    override fun onStart() {
        super.onStart()
        // Clear the activity's soft-input state flags while this screen is shown.
        val window = requireActivity().window
        previousSoftInput = window.attributes.softInputMode
        // Only the state bits are cleared; the adjust bits are kept, and
        // SOFT_INPUT_STATE_UNSPECIFIED is zero, so the OR adds nothing.
        window.setSoftInputMode(
            (previousSoftInput and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED,
        )
    }

    override fun onResume() {
        super.onResume()
        // Retry any notes still waiting in the outbox.
        viewLifecycleOwner.lifecycleScope.launch { Alfred.drainOutbox(requireContext()) }
    }

    override fun onStop() {
        requireActivity().window.setSoftInputMode(previousSoftInput)
        // Stops recognition when the screen is no longer visible; the next beginListening reuses
        // the same controller.
        speech?.release()
        super.onStop()
    }

    override fun onDestroyView() {
        // Timers are cancelled before _binding is cleared so neither writes to a dead view.
        countdownJob?.cancel()
        holdJob?.cancel()
        speech?.release()
        speech = null
        // The adapter field outlives the view; detaching it keeps it from staying registered with
        // the destroyed RecyclerView.
        binding.voiceNotes.adapter = null
        _binding = null
        super.onDestroyView()
    }

    // ---------- capture ----------

    private fun recognitionAvailable() =
        SpeechController.isAvailable(requireContext())

    private fun hasMic() = ContextCompat.checkSelfPermission(
        requireContext(), Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /** Decides how to open: ask for the mic once, then listen or fall back to the editor. */
    private fun startCapture() {
        val available = recognitionAvailable()
        // Prompts only when recognition exists, the mic is not granted and no prompt has been
        // shown yet; the machine is started with no mic so the screen has a state while the dialog
        // is showing.
        if (available && !hasMic() && !askedForMic) {
            askedForMic = true
            machine.start(available, false)
            requestMic.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Reached when recognition is missing, the mic is granted, or the prompt was already
        // shown; the machine then decides whether listening is possible.
        machine.start(available, hasMic())
        if (machine.state.isListening) beginListening() else focusEditor()
    }

    private fun beginListening() {
        // Reuses an existing controller; a new one gets the application context rather than the
        // fragment's.
        val controller = speech ?: SpeechController(
            requireContext().applicationContext,
            callbacks,
        ).also { speech = it }

        // A failed start is fed to the machine as a client error, then the editor opens;
        // focusEditor does nothing unless the machine moved to TEXT.
        if (!controller.start()) {
            machine.onError(SpeechRecognizer.ERROR_CLIENT)
            focusEditor()
        }
    }

    private fun startCountdown() {
        // Cancelling first keeps only one countdown loop running.
        countdownJob?.cancel()
        countdownJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                delay(TICK_MS)
                if (_binding == null) return@launch
                // tick returns true once the deadline passes, so with TICK_MS at 100 the send
                // fires at most about 100 ms late.
                if (machine.tick(System.currentTimeMillis())) {
                    send(machine.state.transcript)
                    return@launch
                }
                // A tap, switch or early send moves the machine out of COUNTDOWN, which ends this
                // loop.
                if (machine.state.mode != VoiceMode.COUNTDOWN) return@launch
            }
        }
    }

    private val callbacks = object : SpeechController.Callbacks {
        override fun onPartial(text: String) {
            if (_binding == null) return
            machine.onPartial(text)
        }

        override fun onFinal(text: String) {
            if (_binding == null) return
            machine.onFinal(text, System.currentTimeMillis())
            // A final result either starts the auto-send countdown or, in any other mode, tries to
            // open the editor.
            if (machine.state.mode == VoiceMode.COUNTDOWN) startCountdown() else focusEditor()
        }

        override fun onError(code: Int) {
            if (_binding == null) return
            machine.onError(code)
            focusEditor()
        }

        override fun onLevel(rms: Float) {
            val binding = _binding ?: return
            // Levels outside listening are ignored; render resets the scale to 1 whenever
            // listening stops.
            if (!machine.state.isListening) return
            // Grow the mic with the input level, up to 40% larger.
            val scale = 1f + (rms.coerceIn(0f, 10f) / 25f)
            binding.voiceMic.scaleX = scale
            binding.voiceMic.scaleY = scale
        }
    }

    // ---------- intents ----------

    private fun onPanelTapped() {
        // A tap during the countdown stops it and opens the editor to correct the text.
        if (machine.tapDuringCountdown()) {
            // Cancel the auto-send and stop recognition before opening the editor on the heard
            // text.
            countdownJob?.cancel()
            speech?.release()
            focusEditor()
        }
    }

    private fun onSwitchTapped() {
        when (machine.state.mode) {
            VoiceMode.TEXT -> {
                // Without recognition the button does nothing here; render also hides it in text
                // mode.
                if (!recognitionAvailable()) return
                if (!hasMic()) {
                    askedForMic = true
                    // If the mic is granted, the permission callback restarts the machine and
                    // begins listening.
                    requestMic.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    // listenAgain runs before beginListening so the machine is in a listening
                    // state when the callbacks arrive.
                    machine.listenAgain()
                    hideKeyboard()
                    beginListening()
                }
            }
            else -> {
                // From any other mode the countdown and recognition are stopped before switching
                // to text.
                countdownJob?.cancel()
                speech?.release()
                machine.switchToText()
                focusEditor()
            }
        }
    }

    private fun onSendTapped() {
        when (machine.state.mode) {
            VoiceMode.TEXT -> {
                val text = binding.voiceText.text?.toString().orEmpty()
                if (text.isBlank()) {
                    snack(getString(R.string.new_todo_empty))
                    return
                }
                // The machine is told of the send before the post starts, so the screen can leave
                // TEXT at once.
                machine.sendTyped(text)
                hideKeyboard()
                send(text)
            }
            VoiceMode.SENT -> {
                // "Another" - start over with an empty editor.
                speech?.release()
                // Availability and permission are read fresh, since either may have changed since
                // the last note.
                machine.reset(recognitionAvailable(), hasMic())
                binding.voiceText.setText("")
                if (machine.state.isListening) beginListening() else focusEditor()
            }
            VoiceMode.COUNTDOWN -> {
                countdownJob?.cancel()
                // Sends the transcript now instead of waiting for the countdown; the source is
                // whatever the last render left in typed.
                machine.sendTyped(machine.state.transcript)
                send(machine.state.transcript)
            }
            else -> Unit
        }
    }

    private fun send(text: String) {
        // The source is fixed when send is called; a later mode change does not affect this post.
        val source = if (typed) AlfredApi.SOURCE_TEXT else AlfredApi.SOURCE_VOICE
        viewLifecycleOwner.lifecycleScope.launch {
            when (val outcome = notes.post(text, source)) {
                is NoteOutcome.Sent -> {
                    if (_binding == null) return@launch
                    // holdUntil is parsed as an ISO-8601 instant; a missing or unparseable value
                    // gives null and no hold timer.
                    val holdMs = outcome.note.holdUntil
                        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                    machine.onSent(outcome.ack.ack, outcome.ack.inboxId, holdMs, false)
                    if (holdMs != null) startHoldCountdown()
                    notes.refresh()
                }

                is NoteOutcome.Queued -> {
                    if (_binding == null) return@launch
                    // A queued note has no server id or hold time, and the editor is cleared.
                    machine.onSent(outcome.message, null, null, true)
                    binding.voiceText.setText("")
                }

                is NoteOutcome.Failed -> {
                    if (_binding == null) return@launch
                    // A rejected send keeps the text, so it can be fixed, not lost.
                    machine.onSendFailed(outcome.message)
                    binding.voiceText.setText(text)
                    focusEditor()
                }
            }
            // Reached only while the view exists, since each branch returns early otherwise.
            speech?.release()
        }
    }

    /**
     * Polls twice a second, updating the label with the seconds left; it hides the button and
     * stops when the time reaches zero or the hold can no longer be cancelled, and stops without
     * hiding when the view is gone.
     */
    private fun startHoldCountdown() {
        holdJob?.cancel()
        holdJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                val binding = _binding ?: break
                val remaining = machine.state.holdSecondsLeft(System.currentTimeMillis())
                if (remaining <= 0 || !machine.state.canCancelHold) {
                    binding.voiceCancelHold.visibility = View.GONE
                    break
                }
                binding.voiceCancelHold.text =
                    getString(R.string.voice_cancel_task, remaining)
                delay(500)
            }
        }
    }

    private fun cancelHeldNote() {
        // Nothing to cancel until a sent note has an id.
        val id = machine.state.noteId ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // A Queued outcome is ignored.
            when (val outcome = notes.cancel(id)) {
                is NoteOutcome.Sent -> {
                    machine.onHoldCancelled(outcome.note.ack)
                    holdJob?.cancel()
                    notes.refresh()
                }
                is NoteOutcome.Failed -> snack(outcome.message)
                else -> Unit
            }
        }
    }

    // ---------- rendering ----------

    internal fun render(ui: VoiceUi) {
        val binding = _binding ?: return
        // render is the only writer of typed, so it follows the last rendered mode.
        if (ui.mode == VoiceMode.TEXT) typed = true
        // Going to listen again is itself a source decision, so it resets it.
        if (ui.mode == VoiceMode.LISTENING) typed = false

        binding.voiceNotice.visibility = if (ui.notice == null) View.GONE else View.VISIBLE
        binding.voiceNotice.text = ui.notice
        // The ack text shows only in SENT, even if the machine still holds one.
        binding.voiceAck.visibility =
            if (ui.ack == null || ui.mode != VoiceMode.SENT) View.GONE else View.VISIBLE
        binding.voiceAck.text = ui.ack

        val showEditor = ui.mode == VoiceMode.TEXT
        binding.voiceText.visibility = if (showEditor) View.VISIBLE else View.GONE
        binding.voiceTranscript.visibility = if (showEditor) View.GONE else View.VISIBLE
        // The mic is only shown while it is actually listening.
        binding.voiceMic.visibility = if (ui.isListening) View.VISIBLE else View.GONE
        if (!ui.isListening) {
            binding.voiceMic.scaleX = 1f
            binding.voiceMic.scaleY = 1f
        }

        // Shows the prompt until any words have been heard.
        binding.voiceTranscript.text = if (ui.hasWords) {
            ui.transcript
        } else {
            getString(R.string.voice_prompt)
        }

        // This when must cover every VoiceMode, so adding a mode fails to compile until it is
        // handled here.
        binding.voiceStatus.text = when (ui.mode) {
            VoiceMode.TEXT -> ui.error ?: getString(R.string.voice_typing)
            VoiceMode.SENT -> getString(
                if (ui.queued) R.string.voice_sent_queued else R.string.voice_sent,
            )
            VoiceMode.COUNTDOWN -> getString(R.string.voice_sending_in, ui.remainingSeconds)
            VoiceMode.LISTENING -> getString(R.string.voice_listening)
            VoiceMode.SENDING -> getString(R.string.voice_sending)
        }
        // Queued notes get the badge colour; notes the server confirmed get the ok colour.
        binding.voiceAck.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (ui.queued) R.color.todo_badge else R.color.dot_ok,
            ),
        )

        // Hidden while listening or sending, so a tap cannot start a second send.
        binding.voiceSend.visibility = when (ui.mode) {
            VoiceMode.TEXT, VoiceMode.SENT, VoiceMode.COUNTDOWN -> View.VISIBLE
            else -> View.GONE
        }
        binding.voiceSend.setText(
            if (ui.mode == VoiceMode.SENT) R.string.voice_another else R.string.voice_send,
        )

        val available = recognitionAvailable()
        // In text mode the switch back to voice appears only when recognition exists; in other
        // modes it always appears.
        binding.voiceSwitch.visibility =
            if (!showEditor || available) View.VISIBLE else View.GONE
        binding.voiceSwitch.setText(
            if (showEditor) R.string.voice_switch_to_voice else R.string.voice_switch_to_text,
        )

        // startHoldCountdown also writes this visibility, hiding the button once its timer runs
        // out.
        binding.voiceCancelHold.visibility =
            if (ui.canCancelHold) View.VISIBLE else View.GONE
    }

    internal fun renderNotes(state: NotesState) {
        val binding = _binding ?: return
        adapter.submitList(state.notes)
        binding.voiceNotesEmpty.visibility =
            if (state.notes.isEmpty()) View.VISIBLE else View.GONE
        // syncedAt is epoch milliseconds shown as a short local time; null shows the never-synced
        // text.
        binding.voiceSync.text = state.syncedAt?.let {
            getString(
                R.string.voice_synced,
                DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(Date(it)),
            )
        } ?: getString(R.string.voice_never_synced)
    }

    // ---------- history rows ----------

    override fun onCancelNote(note: Note) {
        viewLifecycleOwner.lifecycleScope.launch {
            when (val outcome = notes.cancel(note.id)) {
                is NoteOutcome.Sent -> {
                    // The machine is updated only when the cancelled row is the note it just sent.
                    if (machine.state.noteId == note.id) machine.onHoldCancelled(outcome.note.ack)
                    notes.refresh()
                }
                is NoteOutcome.Failed -> {
                    // Refresh so the row shows the server's current state.
                    snack(outcome.message)
                    notes.refresh()
                }
                else -> Unit
            }
        }
    }

    override fun onOpenNote(note: Note) {
        // Only notes with a server id can be opened.
        if (note.id <= 0) return
        findNavController().navigate(R.id.noteDetailFragment, NoteDetailFragment.argsFor(note.id))
    }

    // ---------- keyboard ----------

    private fun focusEditor() {
        val binding = _binding ?: return
        // Does nothing outside TEXT, so callers can call it after any event.
        if (machine.state.mode != VoiceMode.TEXT) return
        // Pre-fills only an empty editor, so text already typed is not overwritten.
        if (binding.voiceText.text.isNullOrEmpty() && machine.state.hasWords) {
            // Correct what was heard rather than start again.
            binding.voiceText.setText(machine.state.transcript)
            // Puts the cursor after the inserted transcript.
            binding.voiceText.setSelection(binding.voiceText.text?.length ?: 0)
        }
        binding.voiceText.requestFocus()
        val window = requireActivity().window
        WindowCompat.getInsetsController(window, binding.voiceText)
            .show(WindowInsetsCompat.Type.ime())
        // Also ask the input method directly, once the view has been posted to.
        binding.voiceText.post {
            // The posted block can run after the view is destroyed.
            if (_binding == null) return@post
            ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                ?.showSoftInput(binding.voiceText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val binding = _binding ?: return
        WindowCompat.getInsetsController(requireActivity().window, binding.voiceText)
            .hide(WindowInsetsCompat.Type.ime())
    }

    private fun snack(message: String) {
        val binding = _binding ?: return
        // Dropped silently when the view is gone.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * TICK_MS bounds how late an automatic send can fire; POLL_MS sets how long between history
     * refreshes after one finishes.
     */
    private companion object {
        /** How often the countdown re-reads the clock. */
        const val TICK_MS = 100L

        /** How often history re-syncs while the screen is started. */
        const val POLL_MS = 30_000L
    }
}
