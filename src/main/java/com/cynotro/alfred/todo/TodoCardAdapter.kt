package com.cynotro.alfred.todo

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ItemTodoCardBinding
import com.cynotro.alfred.databinding.ItemTodoRowBinding
import com.cynotro.alfred.net.Todo
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The board's cards, one per group, each holding its rows. Row taps go to [actions]; [queued] and
 * [failed] mark rows whose change is still waiting or was refused.
 */
class TodoCardAdapter(
    private val actions: TodoRowActions,
    var zone: ZoneId,
    private val clock: () -> Instant,
) : ListAdapter<TodoCard, TodoCardAdapter.Card>(DIFF) {

    /** The grouping in use; a row's meta line leaves out what its card already says. */
    var mode: GroupMode = GroupMode.DEFAULT
    var queued: Set<Int> = emptySet()
    var failed: Set<Int> = emptySet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Card =
        Card(ItemTodoCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Card, position: Int) {
        val card = getItem(position)
        val b = holder.binding
        b.cardTitle.text = card.title
        b.cardCount.text = card.count.toString()
        b.cardAdd.setOnClickListener { actions.onAddHere(card) }
        // Rows are rebuilt on every bind; a card holds few of them.
        b.cardRows.removeAllViews()
        val inflater = LayoutInflater.from(b.root.context)
        for (todo in card.todos) {
            val row = ItemTodoRowBinding.inflate(inflater, b.cardRows, false)
            bindRow(row, todo)
            b.cardRows.addView(row.root)
        }
    }

    private fun bindRow(r: ItemTodoRowBinding, todo: Todo) {
        val res = r.root.resources
        r.rowTitle.text = todo.displayTitle
        r.rowTitle.paintFlags = if (todo.isDone) r.rowTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else r.rowTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

        // The listener is dropped before the state is set, so binding never reports a toggle.
        r.rowCheck.setOnCheckedChangeListener(null)
        r.rowCheck.isChecked = todo.isDone
        r.rowCheck.contentDescription = res.getString(R.string.todo_cd_checkbox, todo.displayTitle)
        r.rowCheck.setOnCheckedChangeListener { _, checked -> actions.onToggle(todo, checked) }

        r.rowBadge.isVisible = todo.needsReview
        r.rowBadge.setText(R.string.todo_needs_review)
        r.rowPending.isVisible = todo.parseState == "pending"
        r.rowPending.setText(R.string.todo_parsing)
        r.rowPending.contentDescription = res.getString(R.string.todo_parsing_description)

        val now = clock()
        val snoozed = BoardHelpers.isSnoozed(todo, now)
        r.rowSnoozed.isVisible = snoozed
        if (snoozed) {
            r.rowSnoozed.text = res.getString(R.string.todo_snoozed_until, BoardHelpers.snoozeLabel(todo.snoozedUntil!!, now, zone))
        }

        // An open question outranks the comment count.
        val asked = todo.openQuestion
        r.rowComments.isVisible = asked != null || todo.commentCount > 0
        r.rowComments.text = if (asked != null) res.getString(R.string.todo_row_asked, asked.author)
        else res.getQuantityString(R.plurals.todo_row_comments, todo.commentCount, todo.commentCount)

        val meta = meta(todo)
        r.rowMeta.isVisible = meta.isNotEmpty()
        r.rowMeta.text = meta

        // A refused change outranks one still waiting.
        val mark = when (todo.id) {
            in failed -> res.getString(R.string.outbox_failed_row)
            in queued -> res.getString(R.string.outbox_queued_row)
            else -> null
        }
        r.rowQueued.isVisible = mark != null
        r.rowQueued.text = mark

        r.rowRoot.setOnClickListener { actions.onOpen(todo) }
        r.rowRoot.setOnLongClickListener { actions.onLongPress(todo); true }
    }

    /** Priority, category, party and due, each left out when the grouping already shows it. */
    private fun meta(todo: Todo): String = listOfNotNull(
        todo.priority?.takeIf { mode != GroupMode.PRIORITY }?.let(Buckets::priorityTitle),
        todo.category?.takeIf { mode != GroupMode.CATEGORY && it.isNotBlank() },
        todo.interestedParty?.takeIf { mode != GroupMode.PARTY && it.isNotBlank() },
        Buckets.instant(todo.dueAt)?.takeIf { mode != GroupMode.DUE }?.let { at ->
            val day = LocalDate.ofInstant(at, zone)
            val today = LocalDate.ofInstant(clock(), zone)
            if (BoardHelpers.isEndOfDay(at, zone)) TodoFields.dueLabel(day, today)
            else "${TodoFields.dueLabel(day, today)}, ${BoardHelpers.clock(at, zone)}"
        },
    ).joinToString(" · ")

    class Card(val binding: ItemTodoCardBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<TodoCard>() {
            // Cards match by group key; any change in their rows rebinds the card.
            override fun areItemsTheSame(a: TodoCard, b: TodoCard) = a.key == b.key
            override fun areContentsTheSame(a: TodoCard, b: TodoCard) = a == b
        }
    }
}
