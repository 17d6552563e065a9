package com.cynotro.alfred.settings

import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.todo.TodoStore

/** Discard every failed entry, then refresh the todo store. */
internal suspend fun discardFailedAndRefresh(outbox: Outbox, fragment: SettingsFragment) {
    // This walks a filtered copy of the entries, while each discard changes the outbox.
    outbox.entries.value.filter { it.isFailed }.forEach { outbox.discard(it.id) }
    TodoStore.get(fragment.requireContext()).refresh()
}
