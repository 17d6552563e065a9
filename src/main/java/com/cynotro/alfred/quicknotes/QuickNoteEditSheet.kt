/*
 * Edits one quick note in a bottom sheet. show attaches it to the host's child fragment manager,
 * with the note id as its only argument. onViewCreated looks the note up once in the store's
 * current state. It closes at once if an existing id is no longer there; otherwise it fills the
 * fields from a saved draft first and the note second. Save and delete close the sheet before the
 * store call. That call then runs on the host fragment's scope, and the outcome is reported as a
 * snackbar on the host's view. The pin choice stays local until a save sends it.
 */
package com.cynotro.alfred.quicknotes

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.SheetQuickNoteEditBinding
import com.cynotro.alfred.net.QuickNote
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * The Quick Note editor: a new note ([QuickNotesStore.NEW]) or an existing one, pre-filled from
 * the draft an unsaved save left, else from the row. Save sends the text and the pin change in
 * one request; Delete offers Undo. Closing the sheet without saving drops the draft.
 */
class QuickNoteEditSheet : BottomSheetDialogFragment() {

    private var _binding: SheetQuickNoteEditBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = _binding!!

    private lateinit var store: QuickNotesStore
    /**
     * Kept as a field because onCancel needs it to drop the right draft.
     */
    private var noteId = QuickNotesStore.NEW

    /** The pin state the next save sends; starts as the row's. */
    private var pinned = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetQuickNoteEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = QuickNotesStore.get(requireContext())
        noteId = requireArguments().getInt(ARG_ID)
        // Read once. Store changes while the sheet is open do not update the fields or the note
        // captured by the listeners.
        val note = store.state.value.notes.find { it.id == noteId }
        // An existing id that is no longer in the store closes the sheet. The state-loss variant
        // allows this even after state has been saved. Returning here leaves no listeners set.
        if (noteId != QuickNotesStore.NEW && note == null) {
            dismissAllowingStateLoss()
            return
        }
        // Each field falls back on its own. For example, a draft whose title is null but whose
        // body is set shows the note's title with the draft's body.
        val draft = store.draft(noteId)
        binding.noteEditHeading.setText(if (note == null) R.string.notes_new_title else R.string.notes_edit_title)
        binding.noteEditTitle.setText(draft?.title ?: note?.title)
        binding.noteEditBody.setText(draft?.body ?: note?.body)
        // A new note starts unpinned, and its pin and delete buttons stay hidden.
        pinned = note?.pinned == true
        binding.noteEditPin.isVisible = note != null
        binding.noteEditDelete.isVisible = note != null
        renderPin()
        // Changes only the local choice; nothing is sent until Save.
        binding.noteEditPin.setOnClickListener { pinned = !pinned; renderPin() }
        binding.noteEditSave.setOnClickListener { save(note) }
        binding.noteEditDelete.setOnClickListener { note?.let(::delete) }
    }

    private fun renderPin() {
        binding.noteEditPin.setText(if (pinned) R.string.notes_unpin else R.string.notes_pin)
    }

    /** Closed without saving: the draft is discarded. */
    override fun onCancel(dialog: DialogInterface) {
        // Runs only when the user cancels (back or a tap outside), not on the dismiss that save
        // and delete call. A draft kept by a failed save therefore survives that dismiss.
        store.dropDraft(noteId)
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun save(note: QuickNote?) {
        val title = binding.noteEditTitle.text?.toString().orEmpty()
        val body = binding.noteEditBody.text?.toString().orEmpty()
        // An empty note leaves the sheet open with a toast and sends nothing.
        if (QuickNotesLogic.isEmpty(title, body)) {
            Toast.makeText(requireContext(), R.string.notes_empty_note, Toast.LENGTH_LONG).show()
            return
        }
        // The sheet is shown in the host's child fragment manager, so the parent is the host.
        // Without one, the save does nothing.
        val host = parentFragment ?: return
        // Strings are resolved before dismissing, while this sheet still has a context.
        val stale = getString(R.string.notes_stale)
        val queued = getString(R.string.notes_queued)
        // The save outlives this sheet, so it runs on the host's scope.
        dismissAllowingStateLoss()
        // The host's scope keeps the save running after the sheet closes, but cancels it if the
        // host itself is destroyed.
        host.lifecycleScope.launch {
            val outcome = if (note == null) store.create(title, body)
            else store.saveEdit(note, title, body, pinned.takeIf { it != note.pinned })
            when (outcome) {
                is QuickNoteOutcome.Ok -> Unit
                is QuickNoteOutcome.Queued -> snack(host, queued)
                QuickNoteOutcome.Stale -> snack(host, stale)
                // The text is kept as a draft; Reopen brings it back.
                is QuickNoteOutcome.Failed -> snack(host, outcome.message, R.string.notes_reopen) {
                    // Reopens under the same id, so the editor is filled from the draft kept for
                    // that id.
                    show(host, note?.id ?: QuickNotesStore.NEW)
                }
            }
        }
    }

    private fun delete(note: QuickNote) {
        val host = parentFragment ?: return
        val deleted = getString(R.string.notes_deleted)
        dismissAllowingStateLoss()
        host.lifecycleScope.launch {
            // Any outcome other than Failed is treated as deleted and offers Undo.
            when (val outcome = store.delete(note)) {
                is QuickNoteOutcome.Failed -> snack(host, outcome.message)
                else -> snack(host, deleted, R.string.todo_undo) {
                    // Undo restores the note object captured when the sheet opened. Only a failed
                    // restore is reported.
                    host.lifecycleScope.launch {
                        val back = store.restore(note)
                        if (back is QuickNoteOutcome.Failed) snack(host, back.message)
                    }
                }
            }
        }
    }

    /**
     * The action id is used only when onAction is given. If the host has no view, nothing is
     * shown.
     */
    private fun snack(host: Fragment, message: String, action: Int = 0, onAction: (() -> Unit)? = null) {
        val root = host.view ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).apply {
            if (onAction != null) setAction(action) { onAction() }
        }.show()
    }

    companion object {
        const val TAG = "quick-note-edit"
        private const val ARG_ID = "note_id"

        /** Opens the editor for [noteId], or for a new note with [QuickNotesStore.NEW]. */
        fun show(host: Fragment, noteId: Int) {
            val fm = host.childFragmentManager
            // At most one editor per host: a show while one is attached under TAG does nothing.
            if (fm.findFragmentByTag(TAG) != null) return
            QuickNoteEditSheet().apply { arguments = bundleOf(ARG_ID to noteId) }.show(fm, TAG)
        }
    }
}
