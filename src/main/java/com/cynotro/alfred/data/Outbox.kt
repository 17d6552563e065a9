package com.cynotro.alfred.data

import android.util.Log

import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.Todo

import java.io.IOException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Writes waiting to reach the server, kept on disk in `outbox.json` and sent
 * in order by [drain].
 *
 * An entry leaves the queue when the server takes it. One that is refused
 * stays, marked failed, until it is retried or discarded.
 */
class Outbox(
    private val cache: DiskCache,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    /**
     * Buffer for [applied], so events can wait for a slow collector.
     */
    eventBuffer: Int = EVENT_BUFFER,
    ) {

    private val mutex = Mutex()
    private var loaded = false
    private var writeBlocked = false

    /**
     * Local ids of creates the server has taken, mapped to the id of the row
     * it made.
     */
    private val landed = mutableMapOf<Int, Int>()

    private val _quarantined = MutableStateFlow<String?>(null)

    /**
     * Name of the damaged queue file that was set aside, or of the file
     * itself when it could not be moved; null when there is none.
     *
     * Cleared by [dismissQuarantine].
     */
    val quarantined: StateFlow<String?> = _quarantined.asStateFlow()

    /** Everything waiting to go out, oldest first. */
    private val _entries = MutableStateFlow<List<OutboxEntry>>(emptyList())
    val entries: StateFlow<List<OutboxEntry>> = _entries.asStateFlow()

    /** What the server has made of what was sent, oldest first. */
    private val _applied = MutableSharedFlow<OutboxApplied>(
        extraBufferCapacity = eventBuffer,
    )
    val applied: SharedFlow<OutboxApplied> = _applied.asSharedFlow()

    // Counted afresh from the current list on every read.
    val queuedCount: Int get() = _entries.value.count { it.isQueued }
    val failedCount: Int get() = _entries.value.count { it.isFailed }

    /**
     * Read the file once. If it is damaged, it is moved aside rather than
     * overwritten.
     */
    suspend fun load() {
        if (loaded) return
        mutex.withLock {
            // Checked again under the lock: another caller may have loaded while this one waited.
            if (loaded) return
            when (val read = cache.readStrict(PATH, OutboxFile.serializer())) {
                is DiskRead.Found -> _entries.value = read.value.entries
                DiskRead.Missing -> Unit
                is DiskRead.Corrupt -> quarantine("does not decode: ${read.error.message}")
                is DiskRead.Unreadable -> quarantine("cannot be read: ${read.error.message}")
            }
            // A copy set aside by an earlier run keeps the notice up as well.
            if (_quarantined.value == null) {
                _quarantined.value = cache.quarantinedCopies(PATH).firstOrNull()?.name
            }
            loaded = true
        }
    }

    /**
     * Move a damaged file aside and remember where it went.
     */
    private suspend fun quarantine(why: String) {
        val aside = cache.quarantine(PATH, clock())
        if (aside == null) {
            // It could not be moved; block writes so nothing is written over it.
            writeBlocked = true
            // The notice names the damaged file itself, because it has no set-aside copy.
            _quarantined.value = PATH
            log("$PATH $why — could not move it aside; nothing will be written over it until it can be")
        } else {
            _quarantined.value = aside.name
            log("$PATH $why — kept as ${aside.name}")
        }
    }

    /** Try again to move the damaged file aside; true once writing is safe. */
    private suspend fun unblockWrites(): Boolean {
        val aside = cache.quarantine(PATH, clock())
        // Writing is allowed again once the file has been moved, or once it no longer exists at
        // all.
        if (aside == null && cache.file(PATH).exists()) return false
        writeBlocked = false
        if (aside != null) {
            _quarantined.value = aside.name
            log("$PATH moved aside at last — kept as ${aside.name}")
        }
        return true
    }

    private suspend fun persist(entries: List<OutboxEntry>) {
        _entries.value = entries

        // The queue is still here — it lives in memory and is worked off this run — but
        // nothing is written over the damaged copy.
        if (writeBlocked && !unblockWrites()) {
            log("$PATH is damaged and could not be moved aside; the queue is in memory only")
            return
        }

        // [entries] is set before this write, so a write that throws leaves memory ahead of disk.
        cache.write(PATH, OutboxFile.serializer(), OutboxFile(entries = entries))
    }

    /** Forget the set-aside copy and clear the notice. */
    suspend fun dismissQuarantine() {
        // load() is called before taking the lock, not inside it, because it takes the same mutex
        // and a Mutex is not reentrant.
        if (!loaded) load()

        mutex.withLock {
            // A dismissal that cannot take the file with it must not take the notice
            // with it either.
            if (writeBlocked) return
            cache.dismissQuarantined(PATH)
            _quarantined.value = null
        }
    }

    private suspend fun update(transform: (List<OutboxEntry>) -> List<OutboxEntry>) {
        // The transform is applied to the list as it stands under the lock, so concurrent updates
        // never overwrite each other.
        mutex.withLock { persist(transform(_entries.value)) }
    }

    /**
     * Save the entry to disk before returning.
     *
     * Unlike [persist], this does not fall back to keeping the queue in
     * memory only: when the damaged file cannot be moved aside, or the write
     * fails, it throws and [entries] is left as it was.
     *
     * @throws OutboxStorageException when the entry was not saved.
     */
    @Throws(OutboxStorageException::class)
    suspend fun enqueue(entry: OutboxEntry): OutboxEntry {
        // Loaded outside the lock, because load() takes the mutex itself.
        if (!loaded) load()

        // A createdAt of 0 means "not yet stamped".
        val stamped = entry.copy(
            createdAt = if (entry.createdAt == 0L) clock() else entry.createdAt,
        )

        return mutex.withLock {
            val current = _entries.value
            // Resolved against the queue as it stands now, before this entry joins it.
            val resolved = resolveLanded(stamped, current)
            // An entry with an id already queued replaces the old one and moves to the end of the
            // queue.
            val next = current.filterNot { it.id == resolved.id } + resolved

            if (writeBlocked && !unblockWrites()) {
                throw OutboxStorageException("$PATH is damaged and could not be moved aside")
            }

            try {
                cache.write(PATH, OutboxFile.serializer(), OutboxFile(entries = next))
            } catch (e: IOException) {
                throw OutboxStorageException("could not save $PATH: ${e.message}", e)
            }

            // Set only after the write succeeded, so a throw leaves [entries] as it was.
            _entries.value = next
            resolved
        }
    }

    /**
     * A change aimed at a temporary id whose create has already landed is
     * pointed at the id the server gave the row.
     *
     * Notes, creates, changes to real rows and changes whose create is still
     * queued pass through unchanged.
     */
    private fun resolveLanded(entry: OutboxEntry, current: List<OutboxEntry>): OutboxEntry {
        val targetId = entry.targetId ?: return entry
        if (targetId >= 0 ||
            entry.kind == OutboxKind.TODO_CREATE ||
            entry.kind == OutboxKind.NOTE
        ) {
            return entry
        }
        // A queued create that uses this id wins over one that has already landed with the same
        // id.
        if (current.any { it.kind == OutboxKind.TODO_CREATE && it.localId == targetId }) {
            return entry
        }
        // [landed] lives only in memory, so after a restart the change keeps its temporary id.
        return landed[targetId]?.let { entry.copy(targetId = it) } ?: entry
    }

    /** Queue the entry with this id again. */
    suspend fun retry(id: String) {
        update { entries ->
            entries.map { entry ->
                if (entry.id != id) entry else entry.requeued()
            }
        }
    }

    /** Drop the entry with this id. */
    suspend fun discard(id: String) {
        update { entries -> entries.filterNot { it.id == id } }
    }

    /**
     * Queue every failed entry again. Queued entries are not touched.
     */
    suspend fun retryAllFailed() {
        update { entries ->
            entries.map { entry -> if (entry.isFailed) entry.requeued() else entry }
        }
    }

    /**
     * Re-open an entry for another try: hard attempts, reason and backoff are
     * reset, the total attempt count is kept.
     */
    private fun OutboxEntry.requeued(): OutboxEntry = copy(
        hardAttempts = 0,
        state = OutboxState.QUEUED,
        lastError = null,
        nextAttemptAt = 0L,
    )

    /** Drop every entry. */
    suspend fun clear() {
        update { emptyList() }
    }

    /**
     * Whether any entry is due at [now].
     */
    fun hasWork(now: Long = clock()): Boolean =
        _entries.value.any { it.isDue(now) }

    /**
     * Send what can be sent. Returns how much is left and whether anything
     * was refused.
     *
     * Entries go in order, and a failure that is worth trying again stops
     * the run.
     */
    suspend fun drain(api: AlfredApi): DrainReport {
        if (!loaded) load()

        return mutex.withLock { drainLocked(api) }
    }

    private suspend fun drainLocked(api: AlfredApi): DrainReport {
        var sent = 0
        var rejected = 0
        var blocked: String? = null
        val applied = mutableListOf<OutboxApplied>()
        var current = _entries.value

        // Snapshot the ids: `current` is reassigned as entries are removed.
        for (id in current.map { it.id }) {
            // The list of ids was taken before the run, so an id may be missing from current by
            // now.
            val entry = current.firstOrNull { it.id == id } ?: continue
            if (!entry.isQueued) continue

            val now = clock()
            // The run stops here rather than skipping ahead, so later entries never overtake one
            // that is backing off.
            if (entry.nextAttemptAt > now) {
                blocked = "backing off"
                break
            }

            // A change aimed at a row that a queued create has yet to make is
            // checked against the queue before it is sent.
            val outcome = waitingOn(entry, current) ?: send(api, entry)
            when (outcome) {
                is Sent -> {
                    sent++
                    applied.add(outcome.applied)
                    val ok = outcome.applied
                    // A landed create points the changes queued against its
                    // temporary id at the id the server gave the row.
                    if (entry.kind == OutboxKind.TODO_CREATE && ok is OutboxApplied.TodoOk) {
                        // The targets are remapped before the create is removed, because
                        // remapTargets finds the create by its index in current.
                        current = remapTargets(current, entry, ok.todo.id)
                        // Remembered for changes enqueued later; see `resolveLanded`.
                        entry.localId?.let { landed[it] = ok.todo.id }
                    }
                    current = current.filterNot { it.id == entry.id }
                    // Saved after every entry, so a run that is cut short keeps every outcome
                    // recorded so far.
                    persist(current)
                    // When no one is collecting, this emit does not wait and the event is lost.
                    // When the buffer is full, it waits while still holding the mutex.
                    _applied.emit(outcome.applied)
                }

                is Reject -> {
                    rejected++

                    // Marked failed and kept; the run goes on to the entries behind it.
                    val failed = entry.copy(
                        attempts = entry.attempts + 1,
                        hardAttempts = entry.hardAttempts + 1,
                        state = OutboxState.FAILED,
                        lastError = outcome.reason,
                    )
                    current = current.map { if (it.id == entry.id) failed else it }
                    persist(current)
                    val event = OutboxApplied.Rejected(failed, outcome.reason)
                    applied.add(event)
                    _applied.emit(event)
                }

                // Its create is still queued behind it: leave it queued and
                // go on with the rest.
                Hold -> Unit

                is Retry -> {
                    val attempts = entry.attempts + 1
                    // Every try counts towards attempts and so drives the backoff. Only tries
                    // whose outcome counts raise hardAttempts, so being offline or unpaired never
                    // marks an entry failed.
                    val hardAttempts = entry.hardAttempts + if (outcome.counts) 1 else 0

                    // After 8 counted failures the entry is marked failed and the run goes on to
                    // the entries behind it, as it does for a Reject.
                    if (outcome.counts && hardAttempts >= MAX_HARD_ATTEMPTS) {
                        rejected++
                        val reason = "${outcome.reason} — gave up after $hardAttempts attempts"
                        val failed = entry.copy(
                            attempts = attempts,
                            hardAttempts = hardAttempts,
                            state = OutboxState.FAILED,
                            lastError = reason,
                        )
                        current = current.map { if (it.id == entry.id) failed else it }
                        persist(current)
                        val event = OutboxApplied.Rejected(failed, reason)
                        applied.add(event)
                        _applied.emit(event)
                        log("${entry.kind} ${entry.id} needs attention: $reason")
                        continue
                    }

                    current = current.map {
                        if (it.id == entry.id) {
                            it.copy(
                                attempts = attempts,
                                hardAttempts = hardAttempts,
                                lastError = outcome.reason,
                                nextAttemptAt = clock() + backoffMs(attempts),
                            )
                        } else {
                            it
                        }
                    }
                    persist(current)
                    blocked = outcome.reason
                    // Entries behind this one wait for the next run, which keeps them in order.
                    break
                }
            }
        }

        return DrainReport(
            sent = sent,
            rejected = rejected,
            remaining = current.count { it.isQueued },
            blocked = blocked,
            applied = applied,
        )
    }

    /**
     * Whether a change aimed at a temporary id can be sent yet: null when it
     * is not such a change, [Hold] while its create is still queued behind
     * it, and [Reject] when the create is gone, failed or ahead of it.
     */
    private fun waitingOn(entry: OutboxEntry, current: List<OutboxEntry>): SendOutcome? {
        val targetId = entry.targetId ?: return null
        if (targetId >= 0 ||
            entry.kind == OutboxKind.TODO_CREATE ||
            entry.kind == OutboxKind.NOTE
        ) {
            return null
        }

        val at = current.indexOfFirst { it.id == entry.id }
        // The change belongs to the nearest create before it. A create after it is only looked for
        // when none comes before.
        val owner = ownerOf(current, at, targetId)
        val what = entry.label.ifBlank { "that change" }
        return when {
            // The create has been sent, discarded or cleared without this change being pointed at
            // a real row.
            owner == null -> Reject("$what — the to-do it belongs to is no longer queued; refresh and try again")
            // A create behind this change has not yet had its turn. A create ahead of it would
            // already have been sent and remapped unless it failed.
            owner >= at && !current[owner].isFailed -> Hold
            else -> Reject("$what — the to-do it belongs to didn't sync")
        }
    }

    private sealed class SendOutcome

    private data object Hold : SendOutcome()

    private class Retry(val reason: String, val counts: Boolean = true) : SendOutcome()

    private class Reject(val reason: String) : SendOutcome()

    private class Sent(val applied: OutboxApplied) : SendOutcome()

    /**
     * Index of the queued create that chose [target], looking back from [at]
     * first and then forward; null when there is none.
     */
    private fun ownerOf(current: List<OutboxEntry>, at: Int, target: Int): Int? {
        fun isCreate(entry: OutboxEntry) =
            entry.kind == OutboxKind.TODO_CREATE && entry.localId == target
        /**
         * Looking back first means that when two creates share a local id, each change belongs to
         * the last create queued before it.
         */
        val above = (at - 1 downTo 0).firstOrNull { isCreate(current[it]) }
        if (above != null) return above
        return ((at + 1)..current.lastIndex).firstOrNull { isCreate(current[it]) }
    }

    /**
     * Point the changes that belong to [create] at the id the server gave
     * its row.
     */
    private fun remapTargets(
        current: List<OutboxEntry>,
        create: OutboxEntry,
        serverId: Int,
    ): List<OutboxEntry> {
        val localId = create.localId ?: return current
        val at = current.indexOfFirst { it.id == create.id }
        if (at < 0) return current

        // A change is remapped only when its owner is this very create, so a later create that
        // reuses the local id keeps its own changes.
        return current.mapIndexed { index, entry ->
            val mine = index != at &&
                entry.targetId == localId &&
                entry.kind != OutboxKind.TODO_CREATE &&
                ownerOf(current, index, localId) == at
            if (mine) entry.copy(targetId = serverId) else entry
        }
    }

    private suspend fun send(api: AlfredApi, entry: OutboxEntry): SendOutcome {
        return when (entry.kind) {
            OutboxKind.NOTE -> {
                // A note with no text is sent with an empty string.
                val text = entry.payload.string("text") ?: ""
                val source = entry.payload.string("source") ?: AlfredApi.SOURCE_TEXT
                val hint = entry.payload.string("hint")
                api.postNote(text, entry.id, source, hint).classify(entry) { note ->
                    OutboxApplied.NoteOk(entry, note)
                }
            }

            OutboxKind.TODO_CREATE -> api.createTodo(
                text = entry.payload.string("text"),
                title = entry.payload.string("title"),
                // The payload's other fields go along as they are.
                fields = entry.payload.without("text", "title", "source"),
                clientId = entry.id,
                source = entry.payload.string("source") ?: AlfredApi.SOURCE_TEXT,
            ).classify(entry) { OutboxApplied.TodoOk(entry, it) }

            OutboxKind.QUICK_NOTE_CREATE -> api.createQuickNote(
                body = entry.payload.string("body") ?: "",
                title = entry.payload.string("title"),
                clientId = entry.id,
            ).classify(entry) { OutboxApplied.QuickNoteOk(entry, it) }

            OutboxKind.TODO_PATCH -> patch(api, entry)
            OutboxKind.TODO_COMPLETE -> transition(api, entry, api::completeTodo)
            OutboxKind.TODO_REOPEN -> transition(api, entry, api::reopenTodo)
            OutboxKind.TODO_DROP -> transition(api, entry, api::dropTodo)
            OutboxKind.TODO_RESTORE -> transition(api, entry, api::restoreTodo)
        }
    }

    private suspend fun transition(
        api: AlfredApi,
        entry: OutboxEntry,
        call: suspend (Int) -> ApiResult<Todo>,
    ): SendOutcome {
        val targetId = entry.targetId ?: return Reject("no row id")
        // No row at the other end yet: the create that gives it one has not landed.
        if (targetId < 0) return Retry("waiting for the row to be created")
        return call(targetId).classify(entry) { OutboxApplied.TodoOk(entry, it) }
    }

    /**
     * Send an edit.
     *
     * A `409` means the row changed since the edit was made. The row is then
     * re-read and the edit replayed, guarded by the row's current
     * `updated_at`. When that is refused too, or the row has no `updated_at`,
     * the edit is sent unguarded and the last writer wins.
     */
    private suspend fun patch(api: AlfredApi, entry: OutboxEntry): SendOutcome {
        val targetId = entry.targetId ?: return Reject("no row id")
        // No row at the other end yet: the create that gives it one has not landed.
        if (targetId < 0) return Retry("waiting for the row to be created")
        // The stored guard is stripped, so the replay can set a fresh one and the final send goes
        // unguarded.
        val unguarded = entry.payload.without("if_updated_at")
        val applied: (Todo) -> OutboxApplied = { OutboxApplied.TodoOk(entry, it) }

        // The first try sends the payload as it was stored, with any guard it already carried.
        val first = api.patchTodo(targetId, entry.payload)
        if (!first.isStaleWrite) return first.classify(entry, applied)

        val fresh = api.todo(targetId)
        if (fresh !is ApiResult.Ok) {
            // A 404 on the re-read means the row is gone, so the edit can never apply.
            return if (fresh is ApiResult.Failure && fresh.code == 404) {
                Reject("${entry.label.ifBlank { "that change" }} — the to-do it belongs to is no longer there")
            } else {
                // Other failures of the re-read are classed like any other answer, so offline or
                // busy means the edit is tried again later.
                fresh.classify(entry, applied)
            }
        }

        val guard = fresh.value.updatedAt
        // Without an updated_at there is nothing to guard with, so the edit goes straight to the
        // unguarded send.
        if (guard != null) {
            val replay = api.patchTodo(targetId, unguarded.with("if_updated_at", guard))
            if (!replay.isStaleWrite) return replay.classify(entry, applied)
        }

        log("todo $targetId: still stale after a re-read — last writer wins (${entry.label})")
        return api.patchTodo(targetId, unguarded).classify(entry, applied)
    }

    /**
     * A `409`: the row changed since the edit was made.
     */
    private val ApiResult<*>.isStaleWrite: Boolean
        get() = this is ApiResult.Failure && code == 409

    private fun <T> ApiResult<T>.classify(
        entry: OutboxEntry,
        applied: (T) -> OutboxApplied,
    ): SendOutcome = when (this) {
        is ApiResult.Ok -> Sent(applied(value))

        // No validator was sent, so a 304 is no answer; try again.
        is ApiResult.NotModified -> Retry("unexpected 304")

        // Try again later, without counting it against the entry.
        is ApiResult.Offline -> Retry("offline", counts = false)

        is ApiResult.Failure -> when {
            // Not paired: nothing goes through until the user pairs again.
            isUnauthorized -> Retry(
                "not paired — open Settings and pair again",
                counts = false,
            )
            // A server URL that is not a URL is for the user to fix in Settings.
            error == AlfredApi.BAD_BASE_URL -> Retry(
                "the server URL in Settings is not a URL — fix it there",
                counts = false,
            )
            // Busy or server errors are counted retries. Any other 4xx is final.
            code == 429 || code >= 500 -> Retry("server busy ($code)")
            else -> Reject(describe(entry, this))
        }
    }

    private fun describe(entry: OutboxEntry, failure: ApiResult.Failure): String {
        val what = entry.label.ifBlank { entry.kind.name.lowercase().replace('_', ' ') }
        // The server's error string is shown when there is one, and the status code otherwise.
        return "$what — rejected (${failure.error ?: failure.code})"
    }

    companion object {
        private const val TAG = "Outbox"
        private const val PATH = "outbox.json"

        /** Capture buffer for [applied]; see the constructor. */
        const val EVENT_BUFFER = 256

        const val BACKOFF_BASE_MS = 5_000L
        const val BACKOFF_MAX_MS = 15 * 60_000L

        /** Counted failures after which an entry is marked failed. */
        const val MAX_HARD_ATTEMPTS = 8

        /**
         * The notice shown when the queue could not be written.
         */
        const val NOT_SAVED = "Couldn't save this on the phone —" +
            " its storage is full or damaged. Nothing was sent."

        /**
         * Delay before the next try: doubles from [BACKOFF_BASE_MS] with each
         * attempt, capped at [BACKOFF_MAX_MS].
         */
        fun backoffMs(attempts: Int): Long {
            // Zero or fewer attempts means no delay.
            if (attempts <= 0) return 0L
            // The shift is capped at 20 so the shift cannot overflow: 5_000 shl 20 is about 5.2e9,
            // which still fits in a Long.
            val shift = (attempts - 1).coerceAtMost(20)
            val delay = BACKOFF_BASE_MS shl shift
            // Attempt 1 waits 5 s, attempt 8 waits 640 s, and attempt 9 would wait 1_280 s, which
            // is over the cap, so it waits 900 s.
            return if (delay > 0L && delay <= BACKOFF_MAX_MS) delay else BACKOFF_MAX_MS
        }

        /**
         * A negative temporary id for a create, derived from its client id
         * and not in [taken].
         */
        fun tempIdFor(clientId: String, taken: Set<Int>): Int {
            // 30 bits, so the negation inside cannot overflow.
            var candidate = -1 - (clientId.hashCode() and 0x3FFFFFFF)
            // The loop walks down past taken ids and wraps from Int.MIN_VALUE to -1, so the result
            // is always negative and never 0.
            while (candidate in taken) candidate = if (candidate == Int.MIN_VALUE) -1 else candidate - 1
            return candidate
        }

        /**
         * Entries for a captured note and for a quick note; [id] is the
         * client id sent along with them.
         */
        fun note(
            id: String,
            text: String,
            source: String,
            hint: String? = null,
        ) = OutboxEntry(
            id = id,
            kind = OutboxKind.NOTE,
            payload = buildJsonObject {
                put("text", text)
                put("source", source)
                // The hint key is left out entirely when there is no hint, and send() then reads
                // it as null.
                if (hint != null) put("hint", hint)
            },
            label = text.take(40),
        )

        fun quickNote(
            id: String,
            title: String?,
            body: String,
        ) = OutboxEntry(
            id = id,
            kind = OutboxKind.QUICK_NOTE_CREATE,
            payload = buildJsonObject {
                if (title != null) put("title", title)
                put("body", body)
            },
            label = (title ?: body).take(40),
        )

    }
}

/** The string field [key] of a captured request body, or null when absent or null. */
internal fun JsonObject.string(key: String): String? = this[key]?.let { element ->
    runCatching { element.jsonPrimitive.contentOrNull() }.getOrNull()
}

/**
 * JsonNull is itself a JsonPrimitive whose content is the text "null", so without this check a
 * null field would read as that string.
 */
private fun JsonPrimitive.contentOrNull(): String? =
    if (this is JsonNull) null else content

/** A copy of the body with [keys] dropped. */
internal fun JsonObject.without(vararg keys: String): JsonObject =
    JsonObject(filterKeys { it !in keys })

/** A copy of the body with [key] set to [value]. */
internal fun JsonObject.with(key: String, value: String): JsonObject =
    JsonObject(toMutableMap().also { it[key] = JsonPrimitive(value) })
