/*
 * Shows the quick notes held by the store as a searchable list. onViewCreated binds the views and
 * builds the adapter. It then collects the store's state while the view is started and re-renders
 * on each emission, while hydrate runs alongside. onResume drains the outbox and then refreshes.
 * render filters by the local query and chooses one ListState. From that it sets the status line,
 * the offline strip and the state panel. Pin toggles and refreshes go to the store, and failures
 * come back as snackbars. The query and pulled fields are local state that only render reads.
 */
package com.cynotro.alfred.quicknotes

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentNotesBinding
import com.cynotro.alfred.net.QuickNote
import com.cynotro.alfred.ui.ListState
import com.cynotro.alfred.ui.StateViews
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The Quick Notes list: pinned first, client-side search, pull to refresh, tap to edit in
 * [QuickNoteEditSheet], long press to pin or unpin, and New. All changes go through
 * [QuickNotesStore].
 */
class NotesFragment : Fragment(R.layout.fragment_notes) {

    /**
     * Cleared in onDestroyView. render and snack read this field directly and return when it is
     * null.
     */
    private var _binding: FragmentNotesBinding? = null
    /** Valid only between onViewCreated and onDestroyView. */
    private val binding get() = _binding!!

    /**
     * Obtained with the same QuickNotesStore.get call the edit sheet uses.
     */
    private lateinit var store: QuickNotesStore
    private lateinit var adapter: QuickNoteAdapter

    /** Current search query. */
    private var query = ""
    /**
     * Set only by a user's pull, so refreshes started elsewhere (onResume, retry buttons) never
     * show the pull spinner.
     */
    private var pulled = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentNotesBinding.bind(view)
        store = QuickNotesStore.get(requireContext())

        // Opening passes only the id; the sheet looks the note up again in the store's current
        // state.
        adapter = QuickNoteAdapter(
            onOpen = { QuickNoteEditSheet.show(this, it.id) },
            onLongPress = ::togglePin,
        )
        binding.notesCards.layoutManager = LinearLayoutManager(requireContext())
        binding.notesCards.adapter = adapter

        // Each text change re-renders from the current state without asking the store for
        // anything.
        binding.notesSearch.doAfterTextChanged { setQuery(it?.toString().orEmpty()) }
        binding.notesRefresh.setOnRefreshListener { pulled = true; refresh() }
        binding.notesNew.setOnClickListener { openNew() }
        binding.notesBack.setOnClickListener { findNavController().navigateUp() }

        // Collection stops when the view drops below STARTED and restarts with the current state
        // when it comes back.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                store.state.collectLatest { render(it) }
            }
        }
        // Whatever hydrate loads reaches the screen through the state collector above, not through
        // this call.
        viewLifecycleOwner.lifecycleScope.launch { store.hydrate() }
    }

    override fun onResume() {
        super.onResume()
        // Send what the outbox holds first, so the refresh brings those notes back settled.
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in order inside one coroutine: the refresh starts only after the drain returns.
            Alfred.drainOutbox(requireContext())
            store.refresh()
        }
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the RecyclerView, and the views it holds, be released with
        // the view.
        binding.notesCards.adapter = null
        _binding = null
        super.onDestroyView()
    }

    private fun setQuery(value: String) {
        // Returning early on an equal query avoids a second render. clearSearch relies on this,
        // since its setText already fires the text watcher with "".
        if (value == query) return
        query = value
        render(store.state.value)
    }

    private fun clearSearch() {
        binding.notesSearch.setText("")
        setQuery("")
    }

    private fun render(state: QuickNotesState) {
        // Returns when called after the view is gone.
        val b = _binding ?: return
        // Only the list shown is filtered. ListState below is judged on all notes, so a query
        // matching nothing still counts as content.
        val shown = QuickNotesLogic.filter(state.notes, query)
        adapter.submitList(shown)
        // The spinner shows only for a pull still loading.
        if (!state.loading) pulled = false
        b.notesRefresh.isRefreshing = pulled && state.loading

        val ctx = requireContext()
        val paired = Alfred.settings(ctx).isPaired
        // Pairing is read again on each render, so unpairing in settings shows up on the next
        // state or keystroke.
        val listState = ListState.of(paired, state.notes.isNotEmpty(), state.syncedAt != null, state.offline, state.error)
        b.notesSkeleton.root.isVisible = listState == ListState.LOADING
        // Not being paired takes priority over any sync time. A sync time is shown in the device's
        // short time format.
        b.notesStatus.text = when {
            !paired -> getString(R.string.status_not_paired)
            state.syncedAt != null -> getString(
                R.string.voice_synced,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.syncedAt)),
            )
            else -> getString(R.string.voice_never_synced)
        }

        // The offline strip rides on top of the rows.
        if (listState == ListState.CONTENT && paired && state.error != null) {
            // Shown only over existing rows. When offline, the headline is generic and the detail
            // mentions writes. Otherwise the error text itself becomes the headline with no
            // detail.
            StateViews.showOffline(
                b.notesOffline,
                headline = if (state.offline) getString(R.string.state_offline_title) else state.error,
                detail = if (state.offline) getString(R.string.notes_offline_write) else null,
                onRetry = ::refresh,
            )
        } else StateViews.hideOffline(b.notesOffline)

        // Notes exist but the query matches none, for example query "xyz". The panel names the
        // trimmed query, offers to clear it, and skips the state-based panel.
        if (listState == ListState.CONTENT && shown.isEmpty()) {
            StateViews.show(b.notesState, R.drawable.ic_search, getString(R.string.notes_no_match_title, query.trim()), null, getString(R.string.notes_no_match_action), ::clearSearch)
            return
        }
        when (listState) {
            ListState.CONTENT, ListState.LOADING -> StateViews.hide(b.notesState)
            ListState.UNPAIRED -> StateViews.show(b.notesState, R.drawable.ic_key, getString(R.string.state_unpaired_title), getString(R.string.notes_unpaired_body), getString(R.string.state_open_settings), ::openSettings)
            ListState.OFFLINE -> StateViews.show(b.notesState, R.drawable.ic_tile_notes, getString(R.string.state_offline_title), getString(R.string.notes_offline_body), getString(R.string.state_try_again), ::refresh)
            ListState.ERROR -> StateViews.show(b.notesState, R.drawable.ic_tile_notes, getString(R.string.state_error_title), state.error, getString(R.string.state_try_again), ::refresh)
            ListState.EMPTY -> StateViews.show(b.notesState, R.drawable.ic_tile_notes, getString(R.string.notes_empty_title), getString(R.string.notes_empty_body), getString(R.string.notes_empty_action), ::openNew)
        }
    }

    /**
     * Launched on the view's scope, so it is cancelled if the view is destroyed.
     */
    private fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch { store.refresh() }
    }

    private fun openNew() = QuickNoteEditSheet.show(this, QuickNotesStore.NEW)

    private fun openSettings() {
        val nav = findNavController()
        // Navigates only while this screen is current, so a repeated tap after leaving does not
        // navigate again from another destination.
        if (nav.currentDestination?.id == R.id.notesFragment) nav.navigate(R.id.settingsFragment)
    }

    /** Long press: pin or unpin at once. */
    private fun togglePin(note: QuickNote) {
        // Asks for the opposite of the row's pin state. Ok and Queued outcomes stay silent.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val outcome = store.setPinned(note, !note.pinned)) {
                is QuickNoteOutcome.Failed -> snack(outcome.message)
                QuickNoteOutcome.Stale -> snack(getString(R.string.notes_stale))
                else -> Unit
            }
        }
    }

    private fun snack(message: String) {
        val b = _binding ?: return
        Snackbar.make(b.root, message, Snackbar.LENGTH_LONG).show()
    }
}
