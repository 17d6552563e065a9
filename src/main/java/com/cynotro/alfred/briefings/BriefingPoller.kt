package com.cynotro.alfred.briefings

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.todo.TodoStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts the 30 s briefing poll for the lifetime of the caller's STARTED lifecycle.
 *
 * The briefings and todos are hydrated before the first tick; refreshes only run while paired.
 */
object BriefingPoller {

    const val INTERVAL_MS = 30_000L

    /**
     * @param onTick invoked on the main thread after the initial hydrate and after every refresh
     *   while paired.
     */
    fun attach(
        owner: LifecycleOwner,
        context: Context,
        intervalMs: Long = INTERVAL_MS,
        onTick: (() -> Unit)? = null,
    ) {
        val appContext = context.applicationContext
        owner.lifecycleScope.launch {
            // The block is cancelled when the owner drops below STARTED and rerun on each return,
            // so hydrate and the first refresh repeat after every restart.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val store = BriefingStore.get(appContext)
                val todos = TodoStore.get(appContext)
                store.hydrate()      // cold-start: load the cached briefings/tasks before the first tick
                todos.hydrate()
                onTick?.invoke()
                while (isActive) {
                    // Pairing is rechecked on every pass; while unpaired the loop keeps waiting
                    // without refreshing or ticking.
                    if (Alfred.settings(appContext).isPaired) {
                        store.refresh()
                        todos.refresh()
                        onTick?.invoke()
                    }
                    // The delay follows the refresh, so the first refresh runs right after
                    // hydrate.
                    delay(intervalMs)
                }
            }
        }
    }
}
