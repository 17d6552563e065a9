package com.cynotro.alfred.voice

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ItemNoteRowBinding
import com.cynotro.alfred.net.Note

/** The recent notes under the capture panel: text, status, ack, and Cancel while held. */
class RecentNotesAdapter(
    private val actions: NoteRowActions,
) : ListAdapter<Note, RecentNotesAdapter.Holder>(DIFF) {
    class Holder(val b: ItemNoteRowBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemNoteRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val note = getItem(position)
        val b = holder.b
        val ctx = b.root.context
        b.noteText.text = note.text
        b.noteStatus.text = NoteDetailUi.meta(statusLabel(ctx, note.status), NoteDetailUi.rowSourceLabel(ctx, note.source))
        b.noteStatus.setTextColor(
            ctx.getColor(
                when {
                    note.status == "failed" -> R.color.dot_bad
                    NoteDetailUi.isTerminal(note) -> R.color.alfred_muted
                    else -> R.color.todo_badge
                },
            ),
        )
        val ack = note.error ?: note.ack
        b.noteAck.text = ack
        b.noteAck.isVisible = !ack.isNullOrBlank()
        b.noteCancel.isVisible = note.isHolding
        b.noteCancel.setOnClickListener { actions.onCancelNote(note) }
        b.root.setOnClickListener { actions.onOpenNote(note) }
    }

    /** The label for a status; an unknown one shows as the server sent it. */
    private fun statusLabel(context: Context, status: String): String = when (status) {
        "received" -> context.getString(R.string.note_status_received)
        "holding" -> context.getString(R.string.note_status_holding)
        "queued" -> context.getString(R.string.note_status_queued)
        "dispatched" -> context.getString(R.string.note_status_dispatched)
        "settled" -> context.getString(R.string.note_status_settled)
        "answered" -> context.getString(R.string.note_status_answered)
        "cancelled" -> context.getString(R.string.note_status_cancelled)
        "failed" -> context.getString(R.string.note_status_failed)
        else -> status
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Note>() {
            override fun areItemsTheSame(a: Note, b: Note) = a.id == b.id
            override fun areContentsTheSame(a: Note, b: Note) = a == b
        }
    }
}
