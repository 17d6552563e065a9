/*
 * Shows one note fetched from the API and keeps it fresh with a polling loop that runs only while
 * the view is at least STARTED. Each loop pass calls load, which stores the newest NoteDetail in
 * detail and calls render. Render rebuilds the status card, cancel and open buttons, live-session
 * panel and event rows from that object. The detail field is shared state: the loop reads it to
 * pick the next delay, bindEvent compares against its target URL, and failures show a message only
 * while it is still null. Cancel goes through NotesStore and then reloads.
 */
package com.cynotro.alfred.voice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.RelativeTime
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentNoteDetailBinding
import com.cynotro.alfred.databinding.ItemNoteEventBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.NoteDetail
import com.cynotro.alfred.net.NoteEvent
import com.cynotro.alfred.net.NoteLive
import com.cynotro.alfred.t3.T3Links
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One captured note: the capture sentence plus its current state, a Cancel for
 * a held task, the live session it spawned, and the event timeline.
 *
 * While the note is holding, the countdown re-renders every second between
 * loads. Otherwise an unsettled note polls every [POLL_LIVE_MS] and a settled
 * (or not yet loaded) one every [POLL_IDLE_MS].
 */
class NoteDetailFragment : Fragment(R.layout.fragment_note_detail) {

    private var _binding: FragmentNoteDetailBinding? = null
    /**
     * Throws once the view is destroyed, so methods that can run late read _binding and return
     * early instead.
     */
    private val binding get() = _binding!!

    private lateinit var api: AlfredApi
    private var noteId = 0
    private var detail: NoteDetail? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentNoteDetailBinding.bind(view)
        api = Alfred.api(requireContext())
        // A missing argument gives id 0, which load still requests like any other id.
        noteId = arguments?.getInt(ARG_NOTE_ID) ?: 0

        binding.noteDetailBack.setOnClickListener { findNavController().navigateUp() }
        // Placeholder until the first load succeeds; it hides the card, live panel and heading.
        showMessage(getString(R.string.note_detail_loading))

        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop when the view drops below STARTED and restarts
            // it on return, so every return starts with an immediate load.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    load()
                    // A second-bucket tick for the countdown while holding…
                    val holding = detail?.note?.isHolding == true
                    if (holding) {
                        // Five one-second ticks redraw the cached detail without a network call,
                        // so the countdown moves in whole seconds and a fresh load happens about
                        // every five seconds.
                        repeat(5) { delay(1_000); detail?.let { render(it) } }
                    } else {
                        // done == false holds only for a loaded, unsettled note; a null detail
                        // (never loaded, e.g. after a failed first load) waits the idle 30 s.
                        delay(if (detail?.done == false) POLL_LIVE_MS else POLL_IDLE_MS)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private suspend fun load() {
        // Any result that is neither Ok nor Failure is treated as offline.
        when (val result = api.noteDetail(noteId)) {
            is ApiResult.Ok -> {
                detail = result.value
                render(result.value)
            }
            is ApiResult.Failure -> {
                // Keep the last good render on a transient failure (a poll must
                // never blank a settled screen); only a cold first load shows it.
                if (detail == null) {
                    showMessage(
                        when {
                            // The 404 check comes first, so a missing note reports as missing even
                            // if the failure also counts as unauthorized.
                            result.code == 404 -> getString(R.string.note_detail_missing, noteId)
                            result.isUnauthorized -> getString(R.string.note_detail_unpaired)
                            else -> getString(R.string.note_detail_failed, result.code)
                        },
                    )
                }
            }
            else -> if (detail == null) showMessage(getString(R.string.note_detail_offline))
        }
    }

    /**
     * Clearing the event rows here keeps stale rows from showing beside the message.
     */
    private fun showMessage(message: String) {
        val b = _binding ?: return
        b.noteDetailMessage.text = message
        b.noteDetailMessage.isVisible = true
        b.noteDetailCard.isVisible = false
        b.noteDetailLive.isVisible = false
        b.noteDetailHeading.isVisible = false
        b.noteDetailEvents.removeAllViews()
    }

    private fun render(detail: NoteDetail) {
        val b = _binding ?: return
        val note = detail.note
        // One timestamp feeds the meta line, countdown and every event stamp, so they agree within
        // a single render.
        val now = NoteDetailUi.now()

        b.noteDetailMessage.isVisible = false
        b.noteDetailCard.isVisible = true
        b.noteDetailStatus.text = detail.statusLabel
        b.noteDetailText.text = note.text
        b.noteDetailMeta.text = NoteDetailUi.meta(
            note = note,
            intentLabel = NoteDetailUi.intentLabel(b.root.context, note.intent),
            nowMs = now,
            source = NoteDetailUi.sourceLabel(b.root.context, note.source),
        )

        // Hold countdown.
        val secondsLeft = NoteDetailUi.secondsLeft(note.holdUntil, now)
        b.noteDetailCancel.isVisible = note.isHolding
        // While holding with the deadline already passed (secondsLeft 0 or less), the button keeps
        // the plain label until the next load clears isHolding.
        b.noteDetailCancel.text = if (secondsLeft > 0) {
            getString(R.string.voice_cancel_task, secondsLeft)
        } else {
            getString(R.string.voice_cancel_task_plain)
        }
        b.noteDetailCancel.setOnClickListener { cancel() }

        val target = note.target
        val openable = target?.url != null || target?.kind == "todo"
        b.noteDetailOpen.isVisible = openable
        b.noteDetailOpen.setText(
            if (target?.kind == "todo") R.string.note_detail_open_todo
            else R.string.note_detail_open_thread,
        )
        b.noteDetailOpen.setOnClickListener { open(target?.url, target?.kind) }

        renderLive(detail.live)

        b.noteDetailHeading.isVisible = detail.events.isNotEmpty()
        // Render runs every tick, so rows must be cleared first or they would pile up.
        b.noteDetailEvents.removeAllViews()
        val inflater = LayoutInflater.from(b.root.context)
        detail.events.forEach { event ->
            val row = ItemNoteEventBinding.inflate(inflater, b.noteDetailEvents, false)
            bindEvent(row, event, now)
            b.noteDetailEvents.addView(row.root)
        }
    }

    private fun bindEvent(row: ItemNoteEventBinding, event: NoteEvent, now: Long) {
        row.eventLabel.text = event.label
        row.eventWhen.text = NoteDetailUi.stamp(
            event,
            now,
            inSeconds = { getString(R.string.note_detail_in_seconds, it) },
            now = getString(R.string.note_detail_now),
        )
        row.eventDetail.text = event.detail.orEmpty()
        row.eventDetail.isVisible = !event.detail.isNullOrBlank()

        // Failure outranks pending: a failed event that is also pending gets the bad color.
        val tint = when {
            event.kind == "failed" -> R.color.dot_bad
            event.pending -> R.color.todo_badge
            else -> R.color.dot_ok
        }
        row.eventDot.backgroundTintList =
            ContextCompat.getColorStateList(row.root.context, tint)
        row.eventLabel.setTextColor(
            ContextCompat.getColor(
                row.root.context,
                if (event.kind == "failed") R.color.dot_bad else R.color.alfred_on_surface,
            ),
        )

        // A per-status event can carry its own T3 URL (a second thread) — the
        // first one is already the card's "Open on T3", so only show a distinct one.
        row.eventOpen.isVisible = event.url != null && event.url != detail?.note?.target?.url
        // The button is visible only when event.url is non-null, so open always takes the URL
        // branch here.
        row.eventOpen.setOnClickListener { open(event.url, "t3_thread") }
    }

    private fun renderLive(live: NoteLive?) {
        val b = _binding ?: return
        if (live == null) {
            b.noteDetailLive.isVisible = false
            return
        }
        b.noteDetailLive.isVisible = true
        // An unreachable session short-circuits: the title and meta show the reason, and the
        // last-message line is hidden.
        if (live.unreachable != null) {
            b.noteDetailLiveTitle.setText(R.string.note_detail_live_unreachable)
            b.noteDetailLiveMeta.text = live.unreachable
            b.noteDetailLiveLast.isVisible = false
            return
        }
        b.noteDetailLiveTitle.text = if (live.busy) {
            getString(R.string.note_detail_live_running)
        } else {
            // A null state is shown as "idle".
            getString(R.string.note_detail_live_state, live.state ?: "idle")
        }
        b.noteDetailLiveMeta.text = NoteDetailUi.meta(
            live.title,
            resources.getQuantityString(
                R.plurals.note_detail_live_messages, live.messageCount, live.messageCount,
            ),
            RelativeTime.format(live.updatedAt, NoteDetailUi.now()),
        )
        val last = live.lastMessage?.text
        b.noteDetailLiveLast.text = last.orEmpty()
        b.noteDetailLiveLast.isVisible = !last.isNullOrBlank()
    }

    /**
     * Only a Failed outcome is surfaced, as a snackbar. load runs after every outcome, so the
     * Cancel button disappears once the note stops holding.
     */
    private fun cancel(): Job = viewLifecycleOwner.lifecycleScope.launch {
        val store = NotesStore.get(requireContext())
        when (val outcome = store.cancel(noteId)) {
            is NoteOutcome.Failed -> snack(outcome.message)
            else -> Unit
        }
        load()
    }

    private fun open(url: String?, kind: String?) {
        if (url != null) {
            T3Links.open(requireContext(), findNavController(), url)
        } else if (kind == "todo") {
            findNavController().navigate(R.id.todoListFragment)
        }
    }

    private fun snack(message: String) {
        // Skipped when the view is gone, because the coroutine can finish after onDestroyView.
        val b = _binding ?: return
        Snackbar.make(b.root, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        const val ARG_NOTE_ID = "note_id"

        /** Live feel while a note is in flight. */
        private const val POLL_LIVE_MS = 5_000L
        /**
         * Used for settled notes and for a note that has never loaded.
         */
        private const val POLL_IDLE_MS = 30_000L

        /**
         * Builds the bundle that onViewCreated reads back with ARG_NOTE_ID.
         */
        fun argsFor(noteId: Int): Bundle = bundleOf(ARG_NOTE_ID to noteId)
    }
}
