package com.cynotro.alfred.briefings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.SheetBriefingsBinding
import com.cynotro.alfred.net.Briefing
import com.cynotro.alfred.notify.Notifier
import com.cynotro.alfred.t3.T3Links
import com.cynotro.alfred.todo.TodoListFragment
import com.cynotro.alfred.todo.TodoStore
import com.cynotro.alfred.ui.ListState
import com.cynotro.alfred.ui.StateViews
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Briefings sheet.
 *
 * A [BottomSheetDialogFragment] over [BriefingStore]: it renders the stored briefings first, then
 * refreshes them when the app is paired.
 */
class BriefingsSheet : BottomSheetDialogFragment() {

    private var _binding: SheetBriefingsBinding? = null
    private val binding get() = _binding!!

    @VisibleForTesting
    internal lateinit var store: BriefingStore

    private lateinit var adapter: BriefingAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetBriefingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // store is only set here. Calling refresh, ack or open before the view exists fails on the
        // lateinit.
        store = BriefingStore.get(requireContext())

        adapter = BriefingAdapter(clock, ::open, ::ack)
        binding.briefingsList.layoutManager = LinearLayoutManager(requireContext())
        binding.briefingsList.adapter = adapter

        // Keep the root's original padding and add the system bar insets on every apply.
        val padTop = binding.root.paddingTop
        val padBottom = binding.root.paddingBottom
        // Reading the root's padding inside the listener would add the bars again on each apply.
        // That is why the base values are captured once, outside it.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { root, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.updatePadding(top = padTop + bars.top, bottom = padBottom + bars.bottom)
            insets
        }

        binding.briefingsMarkAll.setOnClickListener { markAllRead() }
        binding.briefingsReviewRow.setOnClickListener { openTodoList() }

        // The feed together with how many open to-dos await review.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. combine emits only after both
            // stores have emitted at least once.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    store.state,
                    TodoStore.get(requireContext()).state,
                ) { b, t -> b to t.todos.count { todo -> todo.isOpen && todo.needsReview } }
                    .collect { (state, needsReview) -> render(state, needsReview) }
            }
        }

        // Paint what is on disk first, then one refresh when paired.
        viewLifecycleOwner.lifecycleScope.launch {
            store.hydrate()
            // Refreshing is skipped when unpaired. The hydrated disk content and the unpaired
            // panel remain.
            if (Alfred.settings(requireContext()).isPaired) store.refresh()
        }
    }

    /** Open fully expanded and skip the collapsed state. */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed, dragging down dismisses instead of resting at the peek height.
            skipCollapsed = true
        }
    }

    /** Detach the adapter from the recycler before the binding is released. */
    override fun onDestroyView() {
        // The adapter is a fragment field that outlives the view. Clearing it here keeps it from
        // referencing the destroyed RecyclerView.
        binding.briefingsList.adapter = null
        _binding = null
        super.onDestroyView()
    }

    @VisibleForTesting
    fun render(state: BriefingState, needsReview: Int) {
        // render() can be called with no view (it is @VisibleForTesting, and collectors may still
        // deliver), so it returns quietly then.
        val b = _binding ?: return
        adapter.submitList(state.briefings)
        val unread = state.unreadCount
        // The count both selects the plural form and fills the format argument, e.g. 3 gives the
        // "other" form with "3".
        b.briefingsUnread.text = resources.getQuantityString(
            R.plurals.briefings_unread,
            unread,
            unread,
        )
        b.briefingsMarkAll.isVisible = unread > 0

        // The review row shows only when open to-dos await review.
        b.briefingsReviewRow.isVisible = needsReview > 0
        // The text is only updated while the row is visible. A hidden row keeps its last text.
        if (needsReview > 0) {
            b.briefingsReviewText.text =
                resources.getQuantityString(R.plurals.briefings_review, needsReview, needsReview)
        }
        renderState(state)
    }

    /**
     * Shows the list, the loading skeleton, the offline strip or the state panel, as decided by
     * [ListState]. The offline strip shows only while the main region renders [ListState.CONTENT].
     */
    private fun renderState(state: BriefingState) {
        val b = _binding ?: return
        val context = requireContext()
        val paired = Alfred.settings(context).isPaired
        val hasContent = state.briefings.isNotEmpty()
        val listState = ListState.of(
            paired,
            hasContent,
            state.syncedAt != null,
            state.offline,
            state.error,
        )
        b.briefingsList.isVisible = hasContent
        b.briefingsSkeleton.root.isVisible = listState == ListState.LOADING

        // The strip needs CONTENT, pairing and a non-null error. When offline it shows the title
        // plus an "as of" line; otherwise it shows the error and no second line.
        if (listState == ListState.CONTENT && paired && state.error != null) {
            StateViews.showOffline(
                b.briefingsOffline,
                if (state.offline) {
                    "${getString(R.string.state_offline_title)}."
                } else {
                    state.error
                },
                if (state.offline) {
                    StateViews.asOf(context, state.syncedAt, R.string.briefings_offline_strip)
                } else {
                    null
                },
                ::refresh,
            )
        } else {
            StateViews.hideOffline(b.briefingsOffline)
        }

        when (listState) {
            ListState.CONTENT, ListState.LOADING -> StateViews.hide(b.briefingsState)
            ListState.EMPTY -> StateViews.show(
                b.briefingsState,
                R.drawable.ic_inbox,
                getString(R.string.briefings_empty_title),
                getString(R.string.briefings_empty_body),
                getString(R.string.briefings_empty_action),
                ::openVoiceNote,
            )
            ListState.UNPAIRED -> StateViews.show(
                b.briefingsState,
                R.drawable.ic_key,
                getString(R.string.state_unpaired_title),
                getString(R.string.briefings_unpaired_body),
                getString(R.string.state_open_settings),
                ::openSettings,
            )
            ListState.OFFLINE -> StateViews.show(
                b.briefingsState,
                R.drawable.ic_inbox,
                getString(R.string.briefings_offline_title),
                getString(R.string.briefings_offline_body),
                getString(R.string.state_try_again),
                ::refresh,
            )
            ListState.ERROR -> StateViews.show(
                b.briefingsState,
                R.drawable.ic_inbox,
                getString(R.string.briefings_error_title),
                state.error,
                getString(R.string.state_try_again),
                ::refresh,
            )
        }
    }

    fun refresh() {
        // Launched on the view's lifecycle, so the refresh is cancelled if the view is destroyed.
        // Calling this with no view throws.
        viewLifecycleOwner.lifecycleScope.launch { store.refresh() }
    }

    /** Dismisses the sheet and opens the voice note screen. */
    @VisibleForTesting
    fun openVoiceNote() {
        // The activity is captured before dismiss(), so navigation doesn't depend on the fragment
        // still being attached.
        val activity = requireActivity()
        dismiss()
        Navigation.findNavController(activity, R.id.nav_host).navigate(R.id.voiceNoteFragment)
    }

    /** Dismisses the sheet and opens Settings. */
    @VisibleForTesting
    fun openSettings() {
        val activity = requireActivity()
        dismiss()
        Navigation.findNavController(activity, R.id.nav_host).navigate(R.id.settingsFragment)
    }

    /**
     * Body tap. A briefing pointed at a to-do dismisses and opens the to-do list with that to-do;
     * otherwise its link goes to [T3Links]. Either way the notification clears and the briefing is
     * acked.
     */
    fun open(briefing: Briefing) {
        // A zero or negative to-do id counts as absent, so such a briefing falls through to its
        // url.
        val todoId = briefing.todoId?.takeIf { it > 0 }
        val url = briefing.url
        if (todoId == null && url == null) return // Nowhere to go.

        val activity = requireActivity()
        Notifier.cancel(activity, briefing.id)
        // The ack runs in the activity's scope, so dismissing the sheet on the next line doesn't
        // cancel it. Its outcome is ignored here.
        activity.lifecycleScope.launch { store.ack(briefing.id) }
        dismiss()

        val nav = Navigation.findNavController(activity, R.id.nav_host)
        if (todoId != null) {
            // Popping any existing to-do list entry, inclusive, leaves a single instance on the
            // back stack, and that instance receives open_todo_id.
            nav.navigate(
                R.id.todoListFragment,
                bundleOf(TodoListFragment.ARG_OPEN_TODO_ID to todoId),
                NavOptions.Builder().setPopUpTo(R.id.todoListFragment, inclusive = true).build(),
            )
        } else {
            T3Links.open(activity, nav, requireNotNull(url)) // The null case returned above.
        }
    }

    /** Clears the briefing's notification and acks it; a failure is shown in a Snackbar. */
    fun ack(briefing: Briefing) {
        val activity = requireActivity()
        Notifier.cancel(activity, briefing.id)
        // This runs in the activity's scope so the ack outlives the sheet. snack() then does
        // nothing if the view is gone. The notification is cleared before the outcome is known,
        // and a failure doesn't restore it.
        activity.lifecycleScope.launch {
            val outcome = store.ack(briefing.id)
            if (outcome is BriefingOutcome.Failed) snack(outcome.message)
        }
    }

    /** Clears every notification and acks all briefings; a failure is shown in a Snackbar. */
    private fun markAllRead() {
        val activity = requireActivity()
        Notifier.cancelAll(activity)
        // As in ack(), the notifications are already cancelled even if ackAll fails.
        activity.lifecycleScope.launch {
            val outcome = store.ackAll()
            if (outcome is BriefingOutcome.Failed) snack(outcome.message)
        }
    }

    /** Dismisses the sheet and opens the to-do list. */
    private fun openTodoList() {
        val activity = requireActivity()
        dismiss()
        Navigation.findNavController(activity, R.id.nav_host).navigate(R.id.todoListFragment)
    }

    /** Failures speak through Snackbar; a destroyed view has nowhere to speak to. */
    private fun snack(message: String) {
        val b = _binding ?: return
        Snackbar.make(b.root, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        const val TAG = "briefings-sheet"

        /** Clock used for the briefing rows; tests may replace it. */
        @VisibleForTesting
        internal var clock: () -> Long = System::currentTimeMillis

        fun show(manager: FragmentManager) {
            // show() commits a fragment transaction, which throws once the manager has saved its
            // state. The tag lookup stops repeated calls from stacking a second sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            BriefingsSheet().show(manager, TAG)
        }
    }
}
