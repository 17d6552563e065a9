package com.cynotro.alfred.settings

import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.todo.TodoStore

/** Give every failed entry a fresh set of retries, drain immediately, then refresh the todo store. */
internal suspend fun retryFailedAndRefresh(outbox: Outbox, fragment: SettingsFragment) {
    outbox.retryAllFailed()
    val report = Alfred.drainOutbox(fragment.requireContext())
    // Another drain is scheduled only when this one left entries behind. A full drain schedules
    // nothing.
    if (report.remaining > 0) Alfred.scheduleOutboxDrain(fragment.requireContext())
    // The store is fetched after the drain rather than before it.
    TodoStore.get(fragment.requireContext()).refresh()
}
