package com.cynotro.alfred.todo

import android.util.Log
import com.cynotro.alfred.data.OutboxApplied
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/** Reconciles each applied outbox entry with the store, logging failures other than cancellation. */
internal class ReconcileCollector(private val store: TodoStore) : FlowCollector<OutboxApplied> {
    override suspend fun emit(value: OutboxApplied) {
        try {
            store.reconcile(value)
        } catch (e: CancellationException) {
            // Rethrow so cancellation still stops the collecting coroutine instead of being
            // logged.
            throw e
        } catch (e: Exception) {
            // A failed entry is only logged; later entries still reconcile.
            Log.w("TodoStore", "could not reconcile ${value.entry.kind} ${value.entry.id}", e)
        }
    }
}
