package com.cynotro.alfred.todo

import android.content.Context
import android.util.Log
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.DiskCache
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.data.OutboxApplied
import com.cynotro.alfred.data.OutboxEntry
import com.cynotro.alfred.data.OutboxKind
import com.cynotro.alfred.data.OutboxStorageException
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.net.TodoComment
import com.cynotro.alfred.net.TodosResponse
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.coroutineContext

/**
 * The single source of truth for the to-do board: the screen reads [state] and reacts; every server call goes
 * through it.
 *
 * Every mutation is **optimistic**:
 *
 *  1. capture the mutation in the [Outbox];
 *  2. apply the optimistic row to the local board immediately;
 *  3. drain (send now if paired, else leave it queued and wait).
 *
 * So a change survives the screen and the process, and a tap never blocks on the network. When the server
 * answers, the outbox reports the authoritative row and the board is settled against it.
 */
class TodoStore(
    private val api: AlfredApi,
    private val cache: DiskCache,
    private val settings: AlfredSettings,
    internal val outbox: Outbox,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scheduleDrain: () -> Unit = {},
    private val scope: CoroutineScope? = null,
) {
    private val _state = MutableStateFlow(TodoState(configZone = settings.timezone))
    val state: StateFlow<TodoState> = _state.asStateFlow()

    fun now(): Instant = Instant.ofEpochMilli(clock())

    init {
        // Settle every answer the outbox reports (also from drains started elsewhere) onto the board.
        scope?.launch(start = CoroutineStart.UNDISPATCHED) {
            outbox.applied.collect(ReconcileCollector(this@TodoStore))
        }
    }

    /**
     * Fill the board from the last snapshot — a cache read, no network.
     *
     * The `hasData` guard is checked twice: a board filled while the read was in flight must not be
     * overwritten by the older snapshot.
     */
    suspend fun hydrate() {
        if (_state.value.hasData) return
        val snapshot = cache.read(DiskCache.TODOS, CachedTodos.serializer()) ?: return
        if (_state.value.hasData) return
        _state.value = _state.value.copy(
            page = snapshot.page,
            etag = snapshot.etag,
            syncedAt = snapshot.syncedAt,
        )
    }

    /**
     * Reload the board from the server.
     *
     * The request carries the current etag, so `ApiResult.NotModified` means "your copy is current": the store
     * keeps the page it has and only bumps [TodoState.syncedAt].
     */
    suspend fun refresh(): TodoOutcome {
        if (!settings.isPaired) {
            // Not being paired is not an offline condition, so offline is cleared.
            _state.value = _state.value.copy(loading = false, error = NOT_PAIRED, offline = false)
            return TodoOutcome.Failed(NOT_PAIRED)
        }
        _state.value = _state.value.copy(loading = true)
        // The etag read here belongs to the page currently shown, which is what makes NotModified
        // valid for it.
        return when (val result = api.todos(etag = _state.value.etag)) {
            is ApiResult.NotModified -> {
                _state.value = _state.value.copy(
                    loading = false,
                    syncedAt = clock(),
                    error = null,
                    offline = false,
                )
                // Persisted so the cached syncedAt moves forward too.
                persist()
                TodoOutcome.Ok()
            }
            is ApiResult.Failure -> fail(
                if (result.isUnauthorized) "Pairing rejected — open Settings and pair again."
                else "Couldn't refresh (${result.code}${result.error?.let { " $it" } ?: ""})."
            )
            is ApiResult.Offline -> fail(
                message = "Offline — showing the last synced list.",
                offline = true,
            )
            is ApiResult.Ok -> {
                // Local placeholders (negative id) survive the pull only while the server page does not
                // contain them yet and their create is still in the outbox.
                val landed = result.value.todos.mapNotNullTo(HashSet()) { it.clientId }
                // A negative id marks a placeholder. It is kept only if its clientId is not yet on
                // the server page and an outbox entry with that id still exists. Otherwise it
                // would duplicate the landed row or linger forever.
                val queued = _state.value.todos.filter { todo ->
                    todo.id < 0 && todo.clientId != null && todo.clientId !in landed &&
                        outbox.entries.value.any { it.id == todo.clientId }
                }
                // Placeholders go first. Total is recounted to include them, e.g. 2 kept
                // placeholders and 30 server rows give 32.
                val page = result.value.copy(
                    todos = queued + result.value.todos,
                    count = queued.size + result.value.todos.size,
                )
                // A fresh state drops any earlier message, offline flag and queued/failed sets.
                // The syncQueued call below must follow to rebuild those sets.
                _state.value = TodoState(page = page, etag = result.etag, loading = false, syncedAt = clock(), configZone = settings.timezone)
                syncQueued()
                persist()
                TodoOutcome.Ok()
            }
        }
    }

    // The current page stays on screen; only the status fields change.
    private fun fail(message: String, offline: Boolean = false): TodoOutcome {
        _state.value = _state.value.copy(loading = false, error = message, offline = offline)
        return TodoOutcome.Failed(message)
    }

    /** Seed the board from a page already in hand, with the ids of rows that still have queued changes. */
    fun seed(page: TodosResponse, etag: String? = null, queued: Set<Int> = emptySet()) {
        _state.value = TodoState(page, etag, syncedAt = clock(), queued = queued, configZone = settings.timezone)
    }

    // ---- Actions --------------------------------------------------------------------------------------

    /** Check the row off, or put it back. */
    suspend fun setDone(todo: Todo, done: Boolean): TodoOutcome {
        // One stamp serves both updatedAt and completedAt. Reopening clears completedAt.
        val timestamp = now().toString()
        val optimistic = todo.copy(
            status = if (done) "done" else "open",
            updatedAt = timestamp,
            completedAt = if (done) timestamp else null,
        )
        return mutate(
            original = todo,
            optimistic = optimistic,
            kind = if (done) OutboxKind.TODO_COMPLETE else OutboxKind.TODO_REOPEN,
            label = todo.displayTitle,
        )
    }

    suspend fun drop(todo: Todo): TodoOutcome = mutate(
        original = todo,
        optimistic = todo.copy(status = "dropped"),
        kind = OutboxKind.TODO_DROP,
        label = todo.displayTitle,
    )

    /** Bring a dropped row back to open. */
    suspend fun restore(todo: Todo): TodoOutcome = mutate(
        original = todo,
        optimistic = todo.copy(status = "open"),
        kind = OutboxKind.TODO_RESTORE,
        label = todo.displayTitle,
    )

    /**
     * Patch user fields: only the keys in [patch] travel, and the row's own `updated_at` rides along as
     * `if_updated_at` when it has one.
     *
     * [optimistic] is the row as it will look, computed by the caller from the fields it set.
     */
    suspend fun patch(todo: Todo, optimistic: Todo, patch: JsonObject): TodoOutcome {
        // Copied, so the caller's patch object is left as it was.
        val guarded = patch.toMutableMap()
        // A row without a stamp sends the patch unguarded.
        todo.updatedAt?.let { guarded["if_updated_at"] = JsonPrimitive(it) }
        return mutate(
            original = todo,
            optimistic = optimistic,
            kind = OutboxKind.TODO_PATCH,
            payload = JsonObject(guarded),
            label = todo.displayTitle,
        )
    }

    /** Defer a row, or wake it with `null`. */
    suspend fun snooze(todo: Todo, until: String?): TodoOutcome = patch(
        todo,
        optimistic = todo.copy(snoozedUntil = until),
        patch = JsonObject(mapOf("snoozed_until" to (until?.let(::JsonPrimitive) ?: JsonNull))),
    )

    /** Set — or clear — a row's due moment; the optimistic stamp is computed from [due] in [zone]. */
    suspend fun setDue(todo: Todo, due: BoardHelpers.Due?, zone: ZoneId): TodoOutcome = patch(
        todo,
        optimistic = todo.copy(dueAt = due?.dueAt(zone)),
        patch = JsonObject(mapOf("due_at" to (due?.wire?.let(::JsonPrimitive) ?: JsonNull))),
    )

    /** Put a due stamp back exactly as it was, as a raw wire value. */
    suspend fun restoreDue(todo: Todo, dueAt: String?): TodoOutcome = patch(
        todo,
        optimistic = todo.copy(dueAt = dueAt),
        patch = JsonObject(mapOf("due_at" to (dueAt?.let(::JsonPrimitive) ?: JsonNull))),
    )

    /**
     * The one path every to-do mutation takes: capture in the outbox, optimistic apply, then drain.
     *
     * [payload] is the patch riding the entry — empty for mutations the kind alone implies.
     */
    private suspend fun mutate(
        original: Todo,
        optimistic: Todo,
        kind: OutboxKind,
        payload: JsonObject = JsonObject(emptyMap()),
        label: String = "",
    ): TodoOutcome = captured {
        // Enqueue comes before the optimistic apply. If storage fails, the board was never touched
        // and nothing needs rolling back.
        val entry = try {
            outbox.enqueue(
                OutboxEntry(
                    id = UUID.randomUUID().toString(),
                    kind = kind,
                    payload = payload,
                    targetId = original.id,
                    label = label,
                )
            )
        } catch (e: OutboxStorageException) {
            Log.w("TodoStore", "could not queue $kind", e)
            return@captured Capture(
                TodoOutcome.Failed(
                    "Couldn't save this on the phone — its storage is full or damaged. Nothing was sent.",
                ),
            )
        }
        // The entry the outbox hands back may target a different id than the tapped row. The
        // optimistic row is re-keyed to that id.
        val rowId = entry.targetId ?: original.id
        // Looks up the old id first, then the new one, and appends when neither is on the board.
        replaceEither(original.id, rowId, optimistic.copy(id = rowId))

        // Unpaired: the entry stays queued and no drain is started or scheduled here.
        if (!settings.isPaired) {
            syncQueued()
            persist()
            return@captured Capture(TodoOutcome.Queued(NOT_PAIRED))
        }

        val report = outbox.drain(api)
        applyOutbox(report.applied)
        // The drain may report many entries, and all of them were applied above. Only this entry's
        // answer decides the outcome. It is null when the drain did not reach it.
        val result = report.applied.firstOrNull { it.entry.id == entry.id }
        syncQueued()
        persist()
        when (result) {
            is OutboxApplied.TodoOk -> Capture(TodoOutcome.Ok(result.todo))
            is OutboxApplied.Rejected -> Capture(
                TodoOutcome.Failed(result.reason),
                handedOver = {
                    // Put the row back the way it was before the tap.
                    replaceEither(rowId, original.id, original.copy(id = rowId))
                    syncQueued()
                    persist()
                },
            )
            // Not answered yet: it stays queued for the background drain.
            else -> {
                scheduleDrain()
                // A reason the drain gave for stopping beats the generic queued message.
                Capture(TodoOutcome.Queued(report.blocked ?: QUEUED))
            }
        }
    }

    /**
     * Create a to-do. A placeholder row with a provisional negative id shows at once; the server's row
     * replaces it when the create lands.
     */
    suspend fun create(
        text: String?,
        title: String? = null,
        fields: JsonObject = JsonObject(emptyMap()),
        clientId: String = UUID.randomUUID().toString(),
        source: String = AlfredApi.SOURCE_TEXT,
    ): TodoOutcome = captured {
        val timestamp = now().toString()
        // The provisional id avoids every id on the board or in the outbox, so two placeholders
        // never share a slot.
        val tempId = Outbox.tempIdFor(clientId, takenIds())
        val placeholder = Todo(
            id = tempId,
            // An explicit title names the row; a bare capture is named later by the server.
            displayTitle = (title ?: text ?: "").ifBlank { "(untitled)" },
            title = title,
            titleSource = if (title != null) "user" else "pending",
            rawText = text,
            source = source,
            parseState = if (title == null && text != null) "pending" else "none",
            clientId = clientId,
            createdAt = timestamp,
            updatedAt = timestamp,
        )
        val entry = try {
            // Caller fields go in first. text, title and source then overwrite any same-named
            // keys.
            val payload = fields.toMutableMap().apply {
                if (text != null) put("text", JsonPrimitive(text))
                if (title != null) put("title", JsonPrimitive(title))
                put("source", JsonPrimitive(source))
            }
            // The entry id is the clientId. A refresh matches a placeholder against the outbox by
            // this id, and matches server rows by their clientId.
            outbox.enqueue(
                OutboxEntry(
                    id = clientId,
                    kind = OutboxKind.TODO_CREATE,
                    payload = JsonObject(payload),
                    localId = tempId,
                    label = placeholder.displayTitle,
                ),
            )
        } catch (e: OutboxStorageException) {
            Log.w("TodoStore", "could not queue a new to-do", e)
            return@captured Capture(
                TodoOutcome.Failed(
                    "Couldn't save this on the phone — its storage is full or damaged. Nothing was sent.",
                ),
            )
        }
        // The placeholder goes in only after the create is safely queued, and at the top of the
        // list.
        insert(placeholder)

        if (!settings.isPaired) {
            syncQueued()
            persist()
            return@captured Capture(TodoOutcome.Queued(NOT_PAIRED))
        }
        val report = outbox.drain(api)
        applyOutbox(report.applied)
        val result = report.applied.firstOrNull { it.entry.id == entry.id }
        syncQueued()
        persist()
        when (result) {
            is OutboxApplied.TodoOk -> Capture(TodoOutcome.Ok(result.todo))
            is OutboxApplied.Rejected -> Capture(
                TodoOutcome.Failed(result.reason),
                handedOver = {
                    // The server refused the create: the placeholder goes.
                    remove(tempId)
                    syncQueued()
                    persist()
                },
            )
            // Not answered yet: it stays queued for the background drain.
            else -> {
                scheduleDrain()
                Capture(TodoOutcome.Queued(report.blocked ?: QUEUED))
            }
        }
    }

    /**
     * Settle the drained answers onto the board. A row that still has a later queued change keeps what the
     * board shows and only takes the server id.
     */
    fun applyOutbox(applied: List<OutboxApplied>) {
        // Snapshot of queued entries, taken once for the whole batch.
        val owed = outbox.entries.value.filter { it.isQueued }
        applied.filterIsInstance<OutboxApplied.TodoOk>().forEach { ok ->
            val localId = ok.entry.localId ?: ok.entry.targetId ?: return@forEach
            val server = ok.todo
            // Another queued entry for the same server row means the board already shows a later
            // change. The server answer would show a stale state until that entry drains.
            val newer = owed.any { it.id != ok.entry.id && it.targetId == server.id }
            val shown = _state.value.todos.firstOrNull { it.id == localId }
                ?: _state.value.todos.firstOrNull { it.id == server.id }
            // Only the id is taken from the server in that case, so a re-keyed placeholder keeps
            // its optimistic fields.
            settle(localId, if (newer && shown != null) shown.copy(id = server.id) else server)
        }
    }

    /** Settle one answer reported by the outbox. Quick notes are not to-dos and are ignored. */
    internal suspend fun reconcile(event: OutboxApplied) {
        if (event.entry.kind == OutboxKind.NOTE ||
            event.entry.kind == OutboxKind.QUICK_NOTE_CREATE
        ) return
        // Loads the cached board first when this process has none yet, so the answer has something
        // to settle onto.
        hydrate()
        // Never build a board out of nothing.
        if (!_state.value.hasData) return
        applyOutbox(listOf(event))
        syncQueued()
        persist()
    }

    // ---- Internals ------------------------------------------------------------------------------------

    /** Every id already in use on the board or in the outbox, so a provisional id never collides. */
    private fun takenIds(): Set<Int> {
        val taken = _state.value.todos.mapTo(LinkedHashSet()) { it.id }
        for (entry in outbox.entries.value) {
            entry.localId?.let { taken.add(it) }
            entry.targetId?.let { taken.add(it) }
        }
        return taken
    }

    /**
     * Run [block] in the app scope when there is one, so leaving the screen cannot cancel a write half-way.
     * A follow-up handed over by the block runs non-cancellable once the caller is still active.
     */
    private suspend fun captured(block: suspend () -> Capture): TodoOutcome {
        val app = scope
        // The block runs in the app scope and is only awaited here. If the caller is cancelled,
        // await throws but the enqueue, drain and persist still finish.
        val capture = if (app != null) app.async { block() }.await() else block()
        val handOver = capture.handedOver ?: return capture.outcome
        // A hand-over runs only for a caller still active. Otherwise this throws
        // CancellationException and no outcome is returned. Once started, NonCancellable lets the
        // rollback finish.
        coroutineContext.ensureActive()
        withContext(NonCancellable) { handOver() }
        return capture.outcome
    }

    /** Mirror the outbox's queued and failed targets onto the board. */
    internal fun syncQueued() {
        val entries = outbox.entries.value
        _state.value = _state.value.copy(
            queued = entries.filter { it.isQueued }.mapNotNull { it.targetId ?: it.localId }.toSet(),
            failed = entries.filter { it.isFailed }.mapNotNull { it.targetId ?: it.localId }.toSet(),
        )
    }

    suspend fun comments(id: Int): List<TodoComment>? {
        val result = api.todoComments(id)
        // Null means the fetch failed or had no body, unlike an empty list.
        return if (result is ApiResult.Ok) result.value?.comments else null
    }

    suspend fun postComment(todo: Todo, body: String, replyTo: Int?, clientId: String): CommentOutcome =
        when (val result = api.postTodoComment(todo.id, body, replyTo, clientId)) {
            is ApiResult.Ok -> {
                result.value.todo?.let { row ->
                    replaceEither(row.id, row.id, row)
                    persist()
                }
                // True whenever the server returned any relayed value.
                CommentOutcome.Sent(result.value.comment, result.value.relayed != null)
            }
            is ApiResult.Offline -> CommentOutcome.Failed(COMMENT_OFFLINE)
            is ApiResult.Failure -> CommentOutcome.Failed(
                if (result.isUnauthorized) NOT_PAIRED_COMMENT
                else "Not sent: ${result.detail ?: result.error ?: "error ${result.code}"}"
            )
            is ApiResult.NotModified -> CommentOutcome.Failed("Not sent.")
        }

    /** The row from the board, or from the server when the board doesn't have it. */
    suspend fun fetch(id: Int): Todo? {
        // A row already on the board is served without a network call.
        _state.value.todos.firstOrNull { it.id == id }?.let { return it }
        val result = api.todo(id)
        return if (result is ApiResult.Ok) result.value else null
    }

    /** Replace the row keyed [primaryId], else the one keyed [fallbackId], else append [row]. */
    internal fun replaceEither(primaryId: Int, fallbackId: Int, row: Todo) {
        edit { list ->
            val index = list.indexOfFirst { it.id == primaryId }.takeIf { it >= 0 }
                ?: list.indexOfFirst { it.id == fallbackId }
            if (index < 0) list + row else list.toMutableList().also { it[index] = row }
        }
    }

    /** Put [row] in the slot of [localId] (or of its own id), dropping any other copy of the server row. */
    private fun settle(localId: Int, row: Todo) {
        edit { list ->
            val index = list.indexOfFirst { it.id == localId }.takeIf { it >= 0 }
                ?: list.indexOfFirst { it.id == row.id }
            // Neither slot is on the board: the row is appended.
            if (index < 0) {
                list + row
            } else {
                list.mapIndexedNotNull { i, todo ->
                    when {
                        i == index -> row
                        // Any other copy of the server row is dropped, so a placeholder and its
                        // landed row never both show.
                        todo.id == row.id -> null
                        else -> todo
                    }
                }
            }
        }
    }

    private fun insert(row: Todo) {
        // New rows go on top.
        edit { listOf(row) + it }
    }

    internal fun remove(id: Int) {
        edit { list -> list.filterNot { it.id == id } }
    }

    /** Transform the board's rows; a board that never had a page gets an empty one. */
    private fun edit(transform: (List<Todo>) -> List<Todo>) {
        val current = _state.value
        // An edit on a board without a page starts from an empty page. Total always equals the row
        // count.
        val page = current.page ?: TodosResponse()
        val updated = transform(page.todos)
        _state.value = current.copy(page = page.copy(todos = updated, count = updated.size))
    }

    internal suspend fun persist() {
        val current = _state.value
        // Without a page nothing is written, so an empty board never overwrites the cached
        // snapshot.
        val page = current.page ?: return
        cache.write(DiskCache.TODOS, CachedTodos.serializer(), CachedTodos(page, current.etag, current.syncedAt))
    }

    internal class Capture(
        val outcome: TodoOutcome,
        val handedOver: (suspend () -> Unit)? = null,
    )

    companion object {
        const val COMMENT_OFFLINE = "No signal — not sent. Your words are still in the box."
        const val NOT_PAIRED = "Not paired — open Settings and paste a token. Your change is saved."
        const val NOT_PAIRED_COMMENT = "Not paired — open Settings. Your words are still in the box."
        const val QUEUED = "Queued — it will sync when there's a signal."

        @Volatile
        private var instance: TodoStore? = null

        fun get(context: Context): TodoStore {
            // The application context keeps the singleton from holding an Activity.
            val app = context.applicationContext
            // Double-checked under the lock. @Volatile makes a store built on one thread visible
            // to the others.
            return instance ?: synchronized(this) {
                instance ?: TodoStore(
                    api = Alfred.api(app),
                    cache = Alfred.cache(app),
                    settings = Alfred.settings(app),
                    outbox = Alfred.outbox(app),
                    scheduleDrain = { Alfred.scheduleOutboxDrain(app) },
                    scope = Alfred.appScope,
                ).also { instance = it }
            }
        }

        internal fun resetForTest(replacement: TodoStore? = null) {
            instance = replacement
        }
    }
}
