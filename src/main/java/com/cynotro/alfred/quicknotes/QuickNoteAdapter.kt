/*
 * Turns a list of QuickNote values into note cards. ListAdapter diffs each submitted list with
 * DIFF, and onBindViewHolder fills in the title, the linkified body, the recency line and the
 * stroke colour for pinned notes. Taps and long presses go back to the caller through onOpen and
 * onLongPress.
 */
package com.cynotro.alfred.quicknotes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.RelativeTime
import com.cynotro.alfred.databinding.ItemQuickNoteBinding
import com.cynotro.alfred.net.QuickNote
import com.cynotro.alfred.ui.Links

/** One card per note: title (when set), the linkified body, and the recency line. */
class QuickNoteAdapter(
    private val onOpen: (QuickNote) -> Unit,
    private val onLongPress: (QuickNote) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ListAdapter<QuickNote, QuickNoteAdapter.Holder>(DIFF) {
    class Holder(val b: ItemQuickNoteBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemQuickNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val note = getItem(position)
        val b = holder.b
        val res = b.root.resources
        b.noteTitle.text = note.title
        /**
         * A null, empty or whitespace-only title hides the title view, so the card shows only the
         * body.
         */
        b.noteTitle.isVisible = !note.title.isNullOrBlank()
        b.noteBody.text = Links.spannable(
            note.body,
            b.root.context.getColor(R.color.alfred_accent),
        ) { Links.openInBrowser(b.noteBody, it) }
        Links.enableLinkTaps(b.noteBody)
        // Hide the body line when it's blank.
        b.noteBody.isVisible = note.body.isNotBlank()
        /**
         * The recency text comes from updatedAt measured against clock() when the card is bound,
         * so it only changes when the card is rebound.
         */
        val edited = res.getString(R.string.notes_edited, RelativeTime.format(note.updatedAt, clock()))
        /**
         * For a pinned note, the pinned label is joined to the edited text with a middle dot.
         */
        b.noteWhen.text = if (note.pinned) {
            res.getString(R.string.notes_pinned) + " · " + edited
        } else {
            edited
        }
        b.noteCard.strokeColor = b.root.context.getColor(
            if (note.pinned) R.color.alfred_accent else R.color.alfred_outline,
        )
        b.noteCard.alpha = if (note.isPending) 0.7f else 1f // pending notes are dimmed
        b.noteCard.setOnClickListener { onOpen(note) }
        b.noteCard.setOnLongClickListener {
            onLongPress(note)
            // Returning true marks the long press as handled, so no click follows it.
            true
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<QuickNote>() {
            // Rows are matched by id, and data-class equality then decides whether a matched row
            // is rebound.
            override fun areItemsTheSame(a: QuickNote, b: QuickNote) = a.id == b.id
            override fun areContentsTheSame(a: QuickNote, b: QuickNote) = a == b
        }
    }
}
