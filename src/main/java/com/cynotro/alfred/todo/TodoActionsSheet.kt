package com.cynotro.alfred.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.SheetTodoActionsBinding
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.todo.BoardHelpers.QuickDue
import com.cynotro.alfred.todo.BoardHelpers.isSnoozed
import com.cynotro.alfred.todo.BoardHelpers.quickDue
import com.cynotro.alfred.todo.BoardHelpers.shabbosLabel
import com.cynotro.alfred.todo.BoardHelpers.snoozeLabel
import com.cynotro.alfred.todo.BoardHelpers.snoozeUntil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The row's long-press menu: snooze in one tap, due date in one tap, with
 * the full editor one tap deeper.
 */
class TodoActionsSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: SheetTodoActionsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetTodoActionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        val store = TodoStore.get(ctx)
        val state = store.state.value

        // The id comes from the arguments that show() sets; no match means the row left the store
        // before the view was created.
        val todo = state.todos
            .firstOrNull { it.id == requireArguments().getInt(ARG_ID) }
        if (todo == null) {
            // The row is gone — just close.
            dismissAllowingStateLoss()
            return
        }

        // Read once, so every label and every value handed to a click handler comes from the same
        // instant, even if the sheet stays open for a while.
        val now = store.now()
        val zone = state.zone

        binding.actionsTitle.text = todo.displayTitle
        // Snooze controls only for open tasks.
        binding.actionsSnoozeGroup.isVisible = todo.isOpen

        // Snooze menu: each entry shows when the task comes back.
        val snoozes = mapOf(
            1 to binding.actionsSnooze1,
            3 to binding.actionsSnooze3,
            7 to binding.actionsSnooze7,
            30 to binding.actionsSnooze30,
        )
        for ((days, button) in snoozes) {
            val until = snoozeUntil(days, now, zone)
            // One day uses its own string; other counts go into the format string, so 7 fills
            // actions_snooze_n with 7.
            val length = if (days == 1) {
                getString(R.string.actions_snooze_1)
            } else {
                getString(R.string.actions_snooze_n, days)
            }
            button.text = "$length  ·  ${snoozeLabel(until, now, zone)}"
            button.setOnClickListener { snooze(store, todo, until) }
        }

        // A null until is how snooze() clears a snooze, and it also picks the unsnoozed message.
        binding.actionsUnsnooze.isVisible = isSnoozed(todo, now)
        binding.actionsUnsnooze.setOnClickListener { snooze(store, todo, null) }

        // Due menu: each entry shows the date it will become.
        val quickDues = listOf(
            Triple(binding.actionsDueToday, QuickDue.TODAY, R.string.quick_due_today),
            Triple(binding.actionsDueTomorrow, QuickDue.TOMORROW, R.string.quick_due_tomorrow),
            Triple(binding.actionsDueShabbos, QuickDue.SHABBOS, R.string.quick_due_shabbos),
        )
        for ((button, kind, labelRes) in quickDues) {
            val due = quickDue(kind, now, zone)
            // When the computed due has an at time, shabbosLabel replaces the fixed label; the
            // chosen label is also reused in the confirmation message.
            val label = due.at?.let { shabbosLabel(it, zone) } ?: getString(labelRes)
            button.text = "$label  ·  ${DAY.format(due.date)}"
            button.setOnClickListener { due(store, todo, due, label) }
        }

        // Full editor.
        binding.actionsEdit.setOnClickListener {
            // Read before dismissing, because once the sheet is detached parentFragment can be
            // null and the editor would have no host.
            val parent = parentFragment
            dismissAllowingStateLoss()
            parent?.let { TodoEditSheet.show(it, todo.id) }
        }
    }

    /** Snooze (or unsnooze when [until] is null) and report it with an Undo. */
    private fun snooze(store: TodoStore, todo: Todo, until: String?) {
        // Captured before dismissal for the same reason; with no host the change is neither made
        // nor reported.
        val host = parentFragment
        val zone = store.state.value.zone
        val message = if (until != null) {
            getString(
                R.string.todo_snoozed_toast,
                snoozeLabel(until, store.now(), zone),
            )
        } else {
            getString(R.string.todo_unsnoozed_toast)
        }
        // The value from when the sheet was built, which Undo writes back.
        val before = todo.snoozedUntil
        dismissAllowingStateLoss()
        if (host != null) {
            // Runs in the host's scope, since this sheet's own scope ends when it is dismissed;
            // Undo targets current(), the latest copy of the row, not the stale one.
            host.lifecycleScope.launch {
                when (val outcome = store.snooze(todo, until)) {
                    is TodoOutcome.Failed -> snack(host, outcome.message)
                    else -> snack(host, message) { store.snooze(current(store, todo), before) }
                }
            }
        }
    }

    /** Set the due date in one tap and report it with an Undo. */
    private fun due(store: TodoStore, todo: Todo, due: BoardHelpers.Due, label: String) {
        val host = parentFragment
        val message = getString(R.string.todo_due_toast, label)
        // Undo passes this earlier due value to restoreDue rather than to setDue.
        val before = todo.dueAt
        dismissAllowingStateLoss()
        if (host != null) {
            host.lifecycleScope.launch {
                val zone = store.state.value.zone
                // The zone is read again inside the coroutine, when the write actually runs.
                when (val outcome = store.setDue(todo, due, zone)) {
                    is TodoOutcome.Failed -> snack(host, outcome.message)
                    else -> snack(host, message) { store.restoreDue(current(store, todo), before) }
                }
            }
        }
    }

    /** The row as the store knows it now, or the given row if it is gone. */
    private fun current(store: TodoStore, todo: Todo): Todo =
        store.state.value.todos.firstOrNull { it.id == todo.id } ?: todo

    /**
     * Shows nothing if the host has no view. When the undo action is tapped, it runs in the host's
     * scope, and only a Failed outcome from it produces a second snackbar, which has no Undo of
     * its own.
     */
    private fun snack(host: Fragment, message: String, undo: (suspend () -> TodoOutcome)? = null) {
        val view = host.view ?: return
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (undo != null) {
            snackbar.setAction(R.string.todo_undo) {
                host.lifecycleScope.launch { (undo() as? TodoOutcome.Failed)?.let { snack(host, it.message) } }
            }
        }
        snackbar.show()
    }

    /**
     * Cleared before super so that no reference to the destroyed view hierarchy is kept.
     */
    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "todo-actions"
        private const val ARG_ID = "todo_id"

        /** "Wed Jul 22" — a menu entry names its day, not just a weekday. */
        private val DAY = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US)

        fun show(host: Fragment, todoId: Int) {
            // A second long-press while a sheet with this tag is already attached does nothing, so
            // two menus never stack.
            if (host.childFragmentManager.findFragmentByTag(TAG) != null) return
            TodoActionsSheet()
                .apply { arguments = bundleOf(ARG_ID to todoId) }
                .show(host.childFragmentManager, TAG)
        }
    }
}
