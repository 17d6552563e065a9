package com.cynotro.alfred.todo

import com.cynotro.alfred.data.OutboxApplied
import com.cynotro.alfred.data.OutboxEntry
import com.cynotro.alfred.net.Todo

/**
 * Builds the lambda that discards a rejected queued mutation and persists the queue.
 * When the rejected entry targets [rowId], the row is rolled back to [original].
 */
internal fun mutateAndPersist(
    store: TodoStore,
    entry: OutboxEntry,
    mine: OutboxApplied,
    rowId: Int,
    original: Todo,
): suspend () -> Unit = {
    store.outbox.discard(entry.id)
    val rejected = (mine as OutboxApplied.Rejected).entry
    if (rejected.targetId != null && rejected.targetId == rowId) {
        // Roll the row back to its snapshot.
        store.replaceEither(rowId, rowId, original.copy(id = rowId))
    }
    store.syncQueued()
    store.persist()
}
