package com.cynotro.alfred.settings

import android.view.View
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.todo.TodoStore
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.combine

/**
 * Loads the outbox, then keeps the settings sync line and its retry and
 * discard buttons in step with the outbox entries and the quarantined id.
 */
internal suspend fun loadAndObserveOutbox(outbox: Outbox, fragment: SettingsFragment) {
    // The outbox is loaded completely before either of its flows is collected.
    outbox.load()
    // Re-emits whenever the entries or the quarantined id change, so either change redraws the
    // whole line.
    combine(outbox.entries, outbox.quarantined) { entries, quarantined ->
        entries to quarantined
    }.collect { (entries, quarantined) ->
        val b = fragment._binding ?: return@collect
        val queued = entries.count { it.isQueued }
        val failed = entries.count { it.isFailed }
        // This is read once per emission, not observed, so a change to syncedAt alone does not
        // redraw the line.
        val syncedAt = TodoStore.get(fragment.requireContext()).state.value.syncedAt
        val lines = buildString {
            append(
                if (syncedAt != null) {
                    fragment.getString(
                        R.string.outbox_synced,
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(syncedAt)),
                    )
                } else {
                    fragment.getString(R.string.outbox_never_synced)
                }
            )
            if (queued > 0) {
                append(" · ")
                append(
                    if (queued == 1) fragment.getString(R.string.outbox_queued_one)
                    else fragment.getString(R.string.outbox_queued_many, queued)
                )
            }
            if (failed > 0) {
                append(" · ")
                append(
                    if (failed == 1) fragment.getString(R.string.outbox_failed_one)
                    else fragment.getString(R.string.outbox_failed_many, failed)
                )
            }
            // This part appears only when nothing is queued or failed. One failed entry shows the
            // failed part instead.
            if (queued == 0 && failed == 0) {
                append(" · ")
                append(fragment.getString(R.string.outbox_all_clear))
            }
            if (quarantined != null) {
                append(" · ")
                append(fragment.getString(R.string.outbox_quarantined, quarantined))
            }
        }
        b.syncLine.text = lines
        // Tapping the sync line offers to dismiss the quarantined id.
        // Tappable only while a quarantined file exists.
        if (quarantined != null) {
            b.syncLine.setOnClickListener { fragment.confirmDismissQuarantine(quarantined) }
        } else {
            b.syncLine.setOnClickListener(null)
            // Setting a listener made the line clickable, and clearing it does not undo that, so
            // clickability is reset here.
            b.syncLine.isClickable = false
        }
        // Retry covers both queued and failed entries; discard exists
        // only for failed ones.
        b.btnSyncRetry.visibility =
            if (failed > 0 || queued > 0) View.VISIBLE else View.GONE
        b.btnSyncDiscard.visibility = if (failed > 0) View.VISIBLE else View.GONE
    }
}
