package com.cynotro.alfred.briefings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ItemBriefingBinding
import com.cynotro.alfred.net.Briefing

/**
 * Renders briefings. Read-state is carried by the dot, alpha and button label together, not by
 * colour alone: a read row dims but stays legible.
 */
class BriefingAdapter(
    private val now: () -> Long,
    private val onOpen: (Briefing) -> Unit,
    private val onAck: (Briefing) -> Unit,
) : ListAdapter<Briefing, BriefingAdapter.Row>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(ItemBriefingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val briefing = getItem(position)
        val b = holder.binding
        val context = b.root.context
        // The dot, both alphas, and the ack button's label and enabled state all key off this one
        // flag.
        val unread = briefing.isUndelivered

        b.briefingContent.text = briefing.content
        // Read rows dim, so what still needs attention reads first.
        b.briefingContent.alpha = if (unread) 1f else 0.55f

        b.briefingMeta.text = meta(briefing)
        b.briefingMeta.alpha = if (unread) 1f else 0.55f
        b.briefingDot.visibility = if (unread) View.VISIBLE else View.INVISIBLE
        // mutate gives this row its own drawable, so tinting it does not tint other users of
        // bg_status_dot.
        ContextCompat.getDrawable(context, R.drawable.bg_status_dot)?.mutate()?.let { dot ->
            DrawableCompat.setTint(dot, ContextCompat.getColor(context, R.color.reply_accent))
            b.briefingDot.background = dot
        }

        val toTodo = (briefing.todoId ?: 0) > 0
        val actionable = toTodo || !briefing.url.isNullOrBlank()
        b.briefingOpen.visibility = if (actionable) View.VISIBLE else View.GONE
        // Briefings tied to a todo get their own open label.
        b.briefingOpen.setText(
            if (toTodo) R.string.briefing_open_todo else R.string.briefing_open,
        )
        b.briefingOpen.setOnClickListener { onOpen(briefing) }
        b.briefingAck.isEnabled = unread
        b.briefingAck.setText(
            if (unread) R.string.briefing_mark_read else R.string.briefing_read,
        )
        // The guard uses unread as captured at bind time, matching the disabled state.
        b.briefingAck.setOnClickListener { if (unread) onAck(briefing) }
        // Tapping the whole row opens it when it can be opened, otherwise acknowledges it while
        // still unread.
        b.root.setOnClickListener {
            // A read row with nothing to open ignores the tap.
            when {
                actionable -> onOpen(briefing)
                unread -> onAck(briefing)
            }
        }
    }

    private fun meta(briefing: Briefing): String {
        // Parts join with " · " and null or empty parts are dropped, e.g. blank kind, project
        // "home" and an empty relative time give "briefing · home".
        val kind = briefing.kind.ifBlank { "briefing" }
        val relative = RelativeTime.format(briefing.createdAt, now())
        return listOfNotNull(kind, briefing.project, relative.ifEmpty { null }).joinToString(" · ")
    }

    class Row(val binding: ItemBriefingBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Briefing>() {
            override fun areItemsTheSame(a: Briefing, b: Briefing) = a.id == b.id
            // Compares with Briefing's own equals, so any differing field rebinds the row.
            override fun areContentsTheSame(a: Briefing, b: Briefing) = a == b
        }
    }
}
