package com.cynotro.alfred.todo

import com.cynotro.alfred.data.OutboxEntry

/**
 * Builds the lambda that discards a queued create, removes its temporary row and persists the
 * queue.
 */
internal fun discardAndPersist(
    store: TodoStore,
    entry: OutboxEntry,
    tempId: Int,
): suspend () -> Unit = {
    store.outbox.discard(entry.id)
    store.remove(tempId)
    store.syncQueued()
    store.persist()
}
