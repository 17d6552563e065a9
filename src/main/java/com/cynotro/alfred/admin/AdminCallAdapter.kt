package com.cynotro.alfred.admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ItemAdminCallBinding

/**
 * Recent calls: who called, when, and for how long.
 *
 * Each row has at most one action. A near-match hint gets a Fix button; otherwise an unknown
 * caller that the backend marks as addable (`can_add`) gets an Add button. The Add button never
 * appears next to a near-match hint.
 */
class AdminCallAdapter(
    private val onAdd: (AdminCall) -> Unit,
    private val onFix: (AdminCall, CallHint) -> Unit,
) : ListAdapter<AdminCall, AdminCallAdapter.Row>(DIFF) {

    /** Enables or disables the row action buttons. Changing it repaints every row. */
    var enabled: Boolean = true
        set(value) {
            // Skipping an unchanged value avoids rebinding every row for nothing.
            if (field == value) return
            field = value
            // Button state is read only at bind time, so a change must rebind every row to reach
            // views already on screen.
            notifyItemRangeChanged(0, itemCount)
        }

    class Row(val binding: ItemAdminCallBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(ItemAdminCallBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val call = getItem(position)
        val b = holder.binding
        val ctx = b.root.context

        // The known caller's name; otherwise the number, wrapped in the unknown label when it is
        // only a truncated placeholder.
        b.callWho.text = when {
            call.caller != null -> call.caller.displayName
            call.aniDisplay.startsWith("…") ->
                ctx.getString(R.string.admin_call_unknown, call.aniDisplay)
            else -> call.aniDisplay
        }

        // "2h ago · 14s" — a live marker replaces the duration while the call has not ended.
        b.callMeta.text = listOf(
            AdminUi.ago(call.startedAt),
            if (call.durationS == null && call.endedAt == null)
                ctx.getString(R.string.admin_call_live)
            else
                AdminText.duration(call.durationS),
        ).filter { it.isNotEmpty() }.joinToString(" · ")

        /**
         * Exact, case-sensitive match; any other disposition hides the chip.
         */
        b.callChip.visibility = if (call.disposition == "rejected") View.VISIBLE else View.GONE

        // Only a near-match hint is shown; its detail line names who it probably is.
        val hint = call.hint?.takeIf { it.isNearMatch }
        /**
         * A near-match hint with an empty detail hides this line but still gets the Fix button.
         */
        b.callHint.visibility = if (hint?.detail.isNullOrEmpty()) View.GONE else View.VISIBLE
        b.callHint.text = hint?.detail

        // One action slot:
        //  - near-match hint → Fix: route the call at the existing caller.
        //  - unknown caller the backend marks as addable → Add.
        //  - anything else → no button; the pad takes its place.
        val action: (() -> Unit)? = when {
            // Checked first, so a near-match hint wins over Add even for an addable unknown
            // caller.
            hint != null -> ({ onFix(call, hint) })
            !call.known && call.canAdd -> ({ onAdd(call) })
            else -> null
        }
        b.callAction.visibility = if (action != null) View.VISIBLE else View.GONE
        b.callPad.visibility = if (action != null) View.GONE else View.VISIBLE
        b.callAction.isEnabled = enabled
        b.callAction.text = if (hint != null) {
            ctx.getString(R.string.admin_call_fix, hint.displayName)
        } else {
            ctx.getString(R.string.admin_call_add)
        }
        /**
         * Set on every bind because holders are recycled; a listener left from another row would
         * act on the wrong call.
         */
        b.callAction.setOnClickListener { action?.invoke() }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<AdminCall>() {
            override fun areItemsTheSame(a: AdminCall, b: AdminCall) = a.id == b.id
            // Data-class equality: any changed field, including hint or duration, rebinds the row.
            override fun areContentsTheSame(a: AdminCall, b: AdminCall) = a == b
        }
    }
}
