package com.cynotro.alfred.todo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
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
import com.cynotro.alfred.databinding.FragmentTodoListBinding
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.ui.ListState
import com.cynotro.alfred.ui.StateViews
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * The To-Do board: pull-to-refresh, FAB → new todo screen, the grouping
 * mode chips, search, done toggle with undo, tap-to-edit and long-press
 * actions. All mutations go through [TodoStore].
 */
class TodoListFragment : Fragment(R.layout.fragment_todo_list), TodoRowActions {

    private var _binding: FragmentTodoListBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so coroutine and callback paths read
     * _binding and return early instead.
     */
    private val binding get() = _binding!!

    private lateinit var store: TodoStore
    private lateinit var adapter: TodoCardAdapter
    /**
     * Replaced in onViewCreated from the saved setting, so DEFAULT applies only until the view
     * exists.
     */
    private var mode: GroupMode = GroupMode.DEFAULT

    /** Current search query. */
    private var query = ""
    /**
     * Set only by the swipe gesture, so the spinner shows for user pulls but not for refreshes
     * from onResume or retry buttons. render clears it once a state arrives with loading false.
     */
    private var pulled = false

    /**
     * Main-looper handler used only for search debounce. removeCallbacksAndMessages(null) drops
     * any pending query update.
     */
    private val debounce = Handler(Looper.getMainLooper())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentTodoListBinding.bind(view)
        store = TodoStore.get(requireContext())

        // Must be set before bindChips, because chipFor(mode) picks the chip to check.
        mode = GroupMode.fromKey(Alfred.settings(requireContext()).groupingMode)
        // The zone here is only the starting value; render copies each new state's zone into the
        // adapter.
        adapter = TodoCardAdapter(
            actions = this,
            zone = store.state.value.zone,
            clock = store::now,
        )
        binding.todoCards.layoutManager = LinearLayoutManager(requireContext())
        binding.todoCards.adapter = adapter

        bindChips()
        bindSearch()

        binding.todoRefresh.setOnRefreshListener { pulled = true; refresh() }
        binding.todoFab.setOnClickListener { openNewTodo(cardKey = null) }
        binding.todoBack.setOnClickListener { findNavController().navigateUp() }

        // Re-render on every state change while the view is at least STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return, picking up the current
            // state value.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                store.state.collectLatest { render(it) }
            }
        }
        // Launched apart from the repeatOnLifecycle block, so hydrate runs once per view and is
        // not restarted on each return to STARTED.
        viewLifecycleOwner.lifecycleScope.launch { store.hydrate() }
        openRequestedTodo()
    }

    /** Opens the requested todo's edit sheet once the first state has arrived. */
    private fun openRequestedTodo() {
        // A missing argument reads as -1, and any id of zero or less means there is nothing to
        // open.
        val id = arguments?.getInt(ARG_OPEN_TODO_ID, -1) ?: -1
        if (id <= 0) return
        // Removed up front so that a later view over the same arguments does not open the sheet
        // again.
        arguments?.remove(ARG_OPEN_TODO_ID)
        viewLifecycleOwner.lifecycleScope.launch {
            // Suspends until the first settled state (data, an error or offline), so the sheet
            // opens after the first load whatever its result.
            store.state.first { it.hasData || it.error != null || it.offline }
            // The view may have been destroyed while waiting.
            if (_binding == null) return@launch
            TodoEditSheet.show(this@TodoListFragment, id, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Drain the outbox, then refresh quietly.
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs before refresh in the same coroutine, so the fetch starts only after the outbox
            // drain returns.
            Alfred.drainOutbox(requireContext())
            store.refresh()
        }
    }

    override fun onDestroyView() {
        // Drops a pending debounced query so setQuery cannot fire after the view is gone.
        debounce.removeCallbacksAndMessages(null)
        // Detaches the adapter, which holds this fragment as its actions, from the RecyclerView.
        binding.todoCards.adapter = null
        _binding = null
        super.onDestroyView()
    }

    // ---- Mode chips ----------------------------------------------------

    private fun bindChips() {
        // Runs before the listener is attached, so restoring the saved chip neither writes
        // settings nor renders.
        chipFor(mode).isChecked = true
        binding.modeChips.setOnCheckedStateChangeListener { _, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val picked = when (id) {
                R.id.chip_category -> GroupMode.CATEGORY
                R.id.chip_priority -> GroupMode.PRIORITY
                R.id.chip_party -> GroupMode.PARTY
                R.id.chip_due -> GroupMode.DUE
                R.id.chip_est -> GroupMode.EST
                R.id.chip_created -> GroupMode.CREATED
                else -> return@setOnCheckedStateChangeListener
            }
            // Re-picking the same mode skips the settings write and the render.
            if (picked == mode) return@setOnCheckedStateChangeListener
            mode = picked
            Alfred.settings(requireContext()).groupingMode = picked.key
            // A mode change emits nothing from the store, so render is called directly with the
            // current value.
            render(store.state.value)
        }
    }

    private fun chipFor(mode: GroupMode): Chip = when (mode) {
        GroupMode.CATEGORY -> binding.chipCategory
        GroupMode.PRIORITY -> binding.chipPriority
        GroupMode.PARTY -> binding.chipParty
        GroupMode.DUE -> binding.chipDue
        GroupMode.EST -> binding.chipEst
        GroupMode.CREATED -> binding.chipCreated
    }

    // ---- Search (client-side) ------------------------------------------

    private fun bindSearch() {
        binding.todoSearch.doAfterTextChanged { text ->
            debounce.removeCallbacksAndMessages(null)
            // Each keystroke resets the timer. Typing "abc" quickly applies only "abc", 150 ms
            // after the last key.
            debounce.postDelayed({ setQuery(text?.toString().orEmpty()) }, SEARCH_DEBOUNCE_MS)
        }
        binding.todoSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key applies the text at once and cancels the pending debounce.
                debounce.removeCallbacksAndMessages(null)
                setQuery(v.text?.toString().orEmpty())
                ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
                // Returning true consumes the search action, while other actions fall through to
                // default handling.
                true
            } else false
        }
    }

    internal fun setQuery(value: String) {
        // Skips a repeat render when the debounce and the search key deliver the same text.
        if (value == query) return
        query = value
        render(store.state.value)
    }

    /** Recovery action for the all-snoozed state: focus the search box. */
    private fun focusSearch() {
        val field = _binding?.todoSearch ?: return
        field.requestFocus()
        ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
            ?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun clearSearch() {
        debounce.removeCallbacksAndMessages(null)
        binding.todoSearch.setText("")
        // setText posts a new debounce through doAfterTextChanged, but this call renders right
        // away, and the later post finds the query already empty and returns.
        setQuery("")
    }

    // ---- Rendering -----------------------------------------------------

    private fun render(state: TodoState) {
        val b = _binding ?: return
        adapter.zone = state.zone
        // Compared before assigning, so the submit callback knows whether to repaint.
        val modeChanged = adapter.mode != mode
        adapter.mode = mode
        val syncChanged = adapter.queued != state.queued || adapter.failed != state.failed
        adapter.queued = state.queued
        adapter.failed = state.failed

        val now = store.now()
        // Filters by the current time and query first, then groups what is left into cards.
        val cards = Grouper.group(BoardHelpers.visible(state.todos, now, query), mode, now, state.zone)
        // A grouping switch or a sync-badge change can keep the same items,
        // so repaint the whole range once the diff is applied.
        adapter.submitList(cards) {
            // Runs after the diff is committed. DiffUtil sees unchanged items, so this forces
            // every row to rebind.
            if (modeChanged || syncChanged) adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
        if (!state.loading) pulled = false
        // After a pull, the spinner shows while loading is true. The first state with loading
        // false clears pulled, and the spinner stays off for later quiet refreshes.
        b.todoRefresh.isRefreshing = pulled && state.loading

        // With no search set and nothing visible, count the snoozed todos.
        val snoozed = if (query.isBlank() && cards.isEmpty()) {
            state.todos.count { BoardHelpers.isSnoozed(it, now) }
        } else 0
        renderState(state, searchEmpty = query.isNotBlank() && cards.isEmpty(), snoozed = snoozed)
        b.todoStatus.text = statusLine(state)
    }

    private fun renderState(state: TodoState, searchEmpty: Boolean = false, snoozed: Int = 0) {
        val b = _binding ?: return
        val ctx = requireContext()
        val paired = Alfred.settings(ctx).isPaired
        // Any open or done todo counts as a row to show.
        val hasRows = state.todos.any { it.isOpen || it.isDone }
        val listState = ListState.of(paired, hasRows, state.syncedAt != null, state.offline, state.error)

        // The skeleton shows only in the LOADING state.
        b.todoSkeleton.root.isVisible = listState == ListState.LOADING

        // Offline strip rides on top of the content.
        if (listState == ListState.CONTENT && paired && state.error != null) {
            // The strip shows only over content, and only when paired with an error set. When
            // offline, the headline is the offline title with a period and the detail is the sync
            // age. Otherwise the headline is the error text and there is no detail.
            StateViews.showOffline(
                b.todoOffline,
                headline = if (state.offline) "${getString(R.string.state_offline_title)}." else state.error,
                detail = if (state.offline) StateViews.asOf(ctx, state.syncedAt) else null,
                onRetry = ::refresh,
            )
        } else StateViews.hideOffline(b.todoOffline)

        // The search-empty and all-snoozed panels apply only in CONTENT and take priority over the
        // switch below. Their return skips the hide call there.
        if (searchEmpty && listState == ListState.CONTENT) {
            StateViews.show(b.todoState, R.drawable.ic_search, getString(R.string.todo_search_none_title, query.trim()), getString(R.string.todo_search_none_body), getString(R.string.todo_search_clear), ::clearSearch)
            return
        }
        if (snoozed > 0 && listState == ListState.CONTENT) {
            StateViews.show(b.todoState, R.drawable.ic_search, resources.getQuantityString(R.plurals.todo_all_snoozed_title, snoozed, snoozed), getString(R.string.todo_all_snoozed_body), getString(R.string.todo_all_snoozed_search), ::focusSearch)
            return
        }
        when (listState) {
            ListState.CONTENT, ListState.LOADING -> StateViews.hide(b.todoState)
            ListState.UNPAIRED -> StateViews.show(b.todoState, R.drawable.ic_key, getString(R.string.state_unpaired_title), getString(R.string.todo_unpaired_body), getString(R.string.state_open_settings), ::openSettings)
            ListState.OFFLINE -> StateViews.show(b.todoState, R.drawable.ic_tile_todo, getString(R.string.state_offline_title), getString(R.string.todo_offline_body), getString(R.string.state_try_again), ::refresh)
            ListState.ERROR -> StateViews.show(b.todoState, R.drawable.ic_tile_todo, getString(R.string.state_error_title), state.error, getString(R.string.state_try_again), ::refresh)
            ListState.EMPTY -> StateViews.show(b.todoState, R.drawable.ic_tile_todo, getString(R.string.todo_empty_title), getString(R.string.todo_empty_body), StateViews.tryOne(ctx, getString(R.string.todo_empty_example))) { openNewTodo(cardKey = null, text = getString(R.string.todo_empty_example)) }
        }
    }

    private fun statusLine(state: TodoState): String {
        val ctx = requireContext()
        return when {
            !Alfred.settings(ctx).isPaired -> getString(R.string.status_not_paired)
            // syncedAt is read as epoch milliseconds and shown as a short local time.
            state.syncedAt != null -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.syncedAt))
            else -> getString(R.string.todo_synced_never)
        }
    }

    private fun openSettings() {
        val nav = findNavController()
        // Navigates only while the list is the current destination, so repeated taps do not stack
        // settings screens.
        if (nav.currentDestination?.id == R.id.todoListFragment) nav.navigate(R.id.settingsFragment)
    }

    private fun refresh() {
        // Leaves pulled untouched, so a retry refresh shows no spinner unless a pull is already in
        // progress.
        viewLifecycleOwner.lifecycleScope.launch { store.refresh() }
    }

    // ---- Row actions ----------------------------------------------------

    override fun onToggle(todo: Todo, done: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Queued counts as success. Undo is offered only when marking done, not when
            // reopening.
            when (val result = store.setDone(todo, done)) {
                is TodoOutcome.Ok, is TodoOutcome.Queued -> if (done) undoBar(todo)
                is TodoOutcome.Failed -> snack(result.message)
            }
        }
    }

    /** Snackbar with Undo after a done toggle. */
    private fun undoBar(todo: Todo) {
        val b = _binding ?: return
        Snackbar.make(b.root, todo.displayTitle, Snackbar.LENGTH_LONG)
            .setAction(R.string.todo_undo) {
                viewLifecycleOwner.lifecycleScope.launch {
                    (store.setDone(todo, false) as? TodoOutcome.Failed)?.let { snack(it.message) }
                }
            }
            .show()
    }

    override fun onOpen(todo: Todo) = TodoEditSheet.show(this, todo.id)

    override fun onAddHere(card: TodoCard) = openNewTodo(cardKey = card.key)

    override fun onLongPress(todo: Todo) = TodoActionsSheet.show(this, todo.id)

    // ---- Navigation -----------------------------------------------------

    /** Opens the new-todo screen, optionally seeded with a card key and text. */
    private fun openNewTodo(cardKey: String?, text: String? = null) {
        val nav = findNavController()
        // Same current-destination guard, so a double tap on the FAB or an add button navigates
        // only once.
        if (nav.currentDestination?.id != R.id.todoListFragment) return
        // cardKey is null from the FAB and the empty state. text is set only by the empty-state
        // button.
        nav.navigate(R.id.action_todo_list_to_new_todo, bundleOf(NewTodoFragment.ARG_CARD_KEY to cardKey, NewTodoFragment.ARG_TEXT to text))
    }

    // ---- Helpers ---------------------------------------------------------

    private fun snack(message: String) {
        val b = _binding ?: return
        Snackbar.make(b.root, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        /** Nav arg: a todo id to open its edit sheet right after load. */
        const val ARG_OPEN_TODO_ID = "open_todo_id"
        private const val SEARCH_DEBOUNCE_MS = 150L
    }
}
