package com.cynotro.alfred.briefings

import android.content.Context
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.DiskCache
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.Briefing
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the briefing replies: hydrated from one disk cache, then refreshed live from the server.
 *
 *   * A full load replaces the list with the fetched rows, newest first.
 *   * An unread-only load is merged into the current list rather than replacing it.
 *
 * Acks are online-only: a row is marked read optimistically and rolled back if the server refuses.
 */
class BriefingStore internal constructor(
    private val api: AlfredApi,
    private val cache: DiskCache,
    private val settings: AlfredSettings,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(BriefingState())
    val state: StateFlow<BriefingState> = _state.asStateFlow()

    /** Paint whatever was cached last time, so the thread is never blank on a cold start. Idempotent. */
    suspend fun hydrate() {
        // The cache is read only while nothing has loaded; once loaded, this returns without
        // touching disk.
        if (_state.value.loaded) return
        val cached = cache.read(FILE_NAME, CachedBriefings.serializer())
        if (_state.value.loaded) return // a live load beat us; don't overwrite it with stale disk.
        _state.value = _state.value.copy(
            briefings = cached?.briefings.orEmpty(),
            syncedAt = cached?.syncedAt,
            loaded = true,
        )
    }

    /** Pull the newest page without consulting `since`. */
    suspend fun refresh(): BriefingOutcome = fetch(unreadOnly = false)

    /** Pull only what is still awaiting acknowledgement. */
    suspend fun refreshUnread(): BriefingOutcome = fetch(unreadOnly = true)

    private suspend fun fetch(unreadOnly: Boolean): BriefingOutcome {
        // Leaves loaded untouched, so hydrate() can still paint the cache for an unpaired app.
        if (!settings.isPaired) {
            _state.value = _state.value.copy(
                loading = false,
                error = NOT_PAIRED,
                offline = false,
            )
            return BriefingOutcome.Failed(NOT_PAIRED)
        }
        _state.value = _state.value.copy(loading = true)

        // With LIMIT 50, an unread page of exactly 50 rows is treated as truncated; 49 rows is
        // treated as complete.
        return when (val result = api.briefings(unreadOnly = unreadOnly, limit = LIMIT)) {
            is ApiResult.Ok -> {
                val fetched = result.value.briefings
                val merged = if (unreadOnly) {
                    mergeUnread(
                        existing = _state.value.briefings,
                        fetchedUnread = fetched,
                        // A full page means there may be more unread rows than came back.
                        truncated = fetched.size >= LIMIT,
                        nowIso = Instant.ofEpochMilli(clock()).toString(),
                    )
                } else {
                    sortNewestFirst(fetched)
                }
                // A fresh state rather than a copy, so any field not listed here, such as
                // error and offline, takes BriefingState's default instead of carrying
                // over from before.
                _state.value = BriefingState(
                    briefings = merged,
                    loading = false,
                    syncedAt = clock(),
                    loaded = true,
                )
                persist()
                // Reports only the rows the server sent, not the merged list now in state.
                BriefingOutcome.Ok(fetched)
            }
            is ApiResult.NotModified -> {
                // Nothing changed, so just stop showing the spinner.
                _state.value = _state.value.copy(
                    loading = false,
                    syncedAt = clock(),
                    error = null,
                    offline = false,
                )
                // The cache is not rewritten here, so the disk copy keeps its older syncedAt until
                // the next persist.
                BriefingOutcome.Ok(emptyList())
            }
            is ApiResult.Failure -> {
                val message = when {
                    result.isUnauthorized ->
                        "Pairing rejected — open Settings and pair again."
                    result.code == 404 -> FEED_MISSING
                    else -> "Couldn't load replies (${result.code}${result.error?.let { " $it" } ?: ""})."
                }
                fail(message)
            }
            is ApiResult.Offline ->
                fail("Offline — showing the last synced replies.", retryable = true)
        }
    }

    // Sets loaded, so a hydrate() that runs after a failure returns early and never paints the
    // cache.
    private fun fail(message: String, retryable: Boolean = false): BriefingOutcome {
        _state.value = _state.value.copy(
            loading = false,
            error = message,
            offline = retryable,
            loaded = true,
        )
        return BriefingOutcome.Failed(message, retryable)
    }

    /** Replace the thread with the given rows, newest first, stamped as synced now. */
    fun seed(briefings: List<Briefing>) {
        _state.value = BriefingState(
            briefings = sortNewestFirst(briefings),
            syncedAt = clock(),
            loaded = true,
        )
    }

    // ---- Actions ---------------------------------------------------------------------------

    /**
     * Ack one reply. Online-only.
     *
     * The row flips to read immediately; if the server refuses, it flips back and the reason is
     * returned, because the user has to find out their tap didn't take.
     */
    suspend fun ack(id: Int): BriefingOutcome {
        val before = _state.value.briefings
        val target = before.firstOrNull { it.id == id }

        // Already read: nothing to do, and no network round-trip to spend telling the server so.
        if (target != null && !target.isUndelivered) return BriefingOutcome.Ok(emptyList())

        // Optimistic, because a tap should move its row immediately.
        if (target != null) {
            // When the id isn't in the list, nothing changes locally but the server is still
            // asked, and a rollback has no row to restore.
            replace(target.copy(
                deliveredAt = Instant.ofEpochMilli(clock()).toString(),
                deliveredVia = "app",
            ))
            persist()
        }

        val result = api.ackBriefing(id)
        if (result is ApiResult.Ok) return BriefingOutcome.Ok(emptyList())

        // Roll back the row to what was there before. A 404 means it's gone for real and restoring
        // it would plant a row the server has never heard of.
        val gone = result is ApiResult.Failure && result.code == 404
        // On a 404 the row keeps its optimistic read mark, in memory and on disk.
        if (!gone) {
            // Only this row is restored, so a refresh or other rows' edits made while the ack was
            // in flight are kept.
            target?.let { replace(it) }
            persist()
        }
        return BriefingOutcome.Failed(messageFor(result))
    }

    /**
     * Ack every unread reply, sequentially.
     *
     * [BriefingState.unread] is a snapshot taken when this is called, so anything that arrives
     * mid-sweep is left alone. Individual failures don't stop the rest; the first failure's
     * message is returned.
     */
    suspend fun ackAll(): BriefingOutcome {
        val failures = mutableListOf<String>()
        // Each ack is awaited before the next, and each one reads the current state rather than
        // this snapshot.
        for (reply in _state.value.unread) {
            when (val outcome = ack(reply.id)) {
                is BriefingOutcome.Ok -> Unit
                is BriefingOutcome.Failed -> failures += outcome.message
            }
        }
        return if (failures.isEmpty()) BriefingOutcome.Ok(emptyList())
        else BriefingOutcome.Failed(failures.first())
    }

    // ---- Internals -------------------------------------------------------------------------

    private fun replace(updated: Briefing) {
        _state.value = _state.value.copy(
            briefings = _state.value.briefings.map { if (it.id == updated.id) updated else it },
        )
    }

    private suspend fun persist() {
        cache.write(
            FILE_NAME,
            CachedBriefings.serializer(),
            CachedBriefings(briefings = _state.value.briefings, syncedAt = _state.value.syncedAt),
        )
    }

    // A refusal message from the result wins; otherwise the text depends only on whether the
    // device was offline.
    private fun messageFor(result: ApiResult<*>): String =
        result.refusalMessage
            ?: if (result is ApiResult.Offline) "No connection — not marked read." else "Not marked read."

    companion object {
        const val NOT_PAIRED = "Not paired — open Settings and paste a token."
        const val FEED_MISSING = "The briefings feed isn't deployed on the box yet."

        /** Page size requested from the server. */
        const val LIMIT = 50

        private const val FILE_NAME = "briefings.json"

        @Volatile private var instance: BriefingStore? = null

        fun get(context: Context): BriefingStore {
            // Holding the application context keeps the singleton from pinning an Activity.
            val app = context.applicationContext
            // Fast path without locking; the @Volatile read makes a store published by another
            // thread visible here.
            instance?.let { return it }
            return synchronized(this) {
                // Checked again under the lock so two first callers can't each build a store.
                instance ?: BriefingStore(Alfred.api(app), Alfred.cache(app), Alfred.settings(app))
                    .also { instance = it }
            }
        }

        /** Test-only: let each test start from an empty store instead of whatever ran before it. */
        internal fun resetForTest(replacement: BriefingStore? = null) {
            // Passing null makes the next get() build a new store.
            instance = replacement
        }
    }
}

/** Newest first: descending ISO `createdAt`, ties broken by descending id. */
fun sortNewestFirst(rows: List<Briefing>): List<Briefing> {
    val cmp = Comparator<Briefing> { a, b -> (b.createdAt ?: "").compareTo(a.createdAt ?: "") }
    return rows.sortedWith(cmp.then { a, b -> b.id.compareTo(a.id) })
}

/**
 * Reconcile the cache with a fresh feed of unread rows.
 *
 * Every fetched-unread row replaces any cached row with the same id. A cached *undelivered* row that
 * is absent from the fetch is kept and relabelled `"elsewhere"`, but only on a non-truncated fetch; on
 * a possibly-truncated fetch a missing row may simply be off-page, so it is left untouched. Other
 * cached rows are kept as they are. Result is sorted newest-first.
 */
fun mergeUnread(
    existing: List<Briefing>,
    fetchedUnread: List<Briefing>,
    truncated: Boolean,
    nowIso: String,
): List<Briefing> {
    val freshIds = fetchedUnread.mapTo(HashSet()) { it.id }
    val kept = existing.mapNotNull { b ->
        when {
            b.id in freshIds -> null // represented by the fresh row below
            truncated -> b // page not authoritative for absence — keep the cached row as-is
            b.isUndelivered -> b.copy(deliveredAt = nowIso, deliveredVia = "elsewhere")
            else -> b // not undelivered — kept as-is
        }
    }
    return sortNewestFirst(kept + fetchedUnread)
}
