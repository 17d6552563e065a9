/*
 * Shows admin devices in a RecyclerView through a ListAdapter that matches rows by id and rebinds
 * them when the item's equals reports a change. Each bind builds a status line from the device's
 * status string, shows the "this device" and admin badges, and hides revoke on revoked rows. Taps
 * on revoke go to the onRevoke callback. The enabled flag is read at bind time, so changing it has
 * to rebind every row.
 */
package com.cynotro.alfred.admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.RelativeTime
import com.cynotro.alfred.databinding.ItemAdminDeviceBinding

/**
 * The devices section: one row per device, showing never-used vs idle vs
 * revoked vs seen. Revoke is offered per non-revoked row.
 */
class AdminDeviceAdapter(
    private val onRevoke: (AdminDevice) -> Unit
) : ListAdapter<AdminDevice, AdminDeviceAdapter.Row>(DIFF) {

    /**
     * Enables or disables the revoke buttons. Setting it rebinds all rows.
     */
    var enabled: Boolean = true
        set(value) {
            // Returning early on an unchanged value avoids rebinding the whole list for nothing.
            if (field == value) return
            field = value
            // Rebinding is needed because isEnabled is only applied to buttons inside
            // onBindViewHolder.
            notifyItemRangeChanged(0, itemCount)
        }

    class Row(val binding: ItemAdminDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(ItemAdminDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val device = getItem(position)
        val b = holder.binding
        val ctx = b.root.context

        b.deviceLabel.text = device.label

        // Seen line: caller name plus a status phrase.
        val seen = when (device.status) {
            "never_used" -> ctx.getString(R.string.admin_device_never_used)
            "idle" -> ctx.getString(R.string.admin_device_idle, idleDays(device.lastSeenAt))
            "revoked" -> ctx.getString(R.string.admin_device_revoked, AdminUi.ago(device.revokedAt))
            else -> ctx.getString(R.string.admin_device_seen, AdminUi.ago(device.lastSeenAt))
        }
        /**
         * A blank caller name is filtered out, so the row shows just the status phrase with no
         * leading separator.
         */
        b.deviceSeen.text =
            listOf(device.callerName, seen).filter { it.isNotBlank() }.joinToString(" · ")

        b.deviceThis.visibility = if (device.isThisDevice) View.VISIBLE else View.GONE
        b.deviceAdmin.visibility = if (device.isAdmin) View.VISIBLE else View.GONE
        b.devicePills.visibility =
            if (device.isThisDevice || device.isAdmin) View.VISIBLE else View.GONE

        val isRevoked = device.isRevoked
        b.deviceRevoke.visibility = if (isRevoked) View.GONE else View.VISIBLE
        b.deviceRevoke.isEnabled = enabled
        /**
         * The listener is set again on every bind, so a recycled row never reports the device it
         * showed before.
         */
        b.deviceRevoke.setOnClickListener { onRevoke(device) }

        b.deviceCard.alpha = if (isRevoked) 0.55f else 1f
    }

    private fun idleDays(lastSeenAt: String?): Int {
        val instant = RelativeTime.parse(lastSeenAt) ?: return 0
        // Integer division keeps only whole days, so a device last seen 36 hours ago counts as 1
        // day idle.
        val days = (AdminUi.clock() - instant.toEpochMilli()) / DAY_MS
        // A timestamp ahead of the clock gives a negative count, which is clamped to 0.
        return days.toInt().coerceAtLeast(0)
    }

    private companion object {
        const val DAY_MS = 24L * 60L * 60L * 1000L

        val DIFF = object : DiffUtil.ItemCallback<AdminDevice>() {
            override fun areItemsTheSame(a: AdminDevice, b: AdminDevice): Boolean = a.id == b.id
            override fun areContentsTheSame(a: AdminDevice, b: AdminDevice): Boolean = a == b
        }
    }
}
