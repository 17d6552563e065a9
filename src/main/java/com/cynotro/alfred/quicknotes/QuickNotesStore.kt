package com.cynotro.alfred.quicknotes

import android.content.Context
import android.util.Log

import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.DiskCache
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.data.OutboxApplied
import com.cynotro.alfred.data.OutboxKind
import com.cynotro.alfred.data.OutboxStorageException
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.QuickNote

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Quick Notes list, shared by every screen that shows it. A copy is cached on disk, and new
 * notes go through the [Outbox] first, so a capture made without a signal is kept on the phone
 * and sent later.
 */
class QuickNotesStore(
    private val api: AlfredApi,
    private val cache: DiskCache,
    private val settings: AlfredSettings,
    private val outbox: Outbox,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * The app-wide scope writes run on. When null, work runs on the caller's coroutine and
     * outbox deliveries are not observed.
     */
    private val scope: CoroutineScope? = null,
) {

    private val _state = MutableStateFlow(QuickNotesState())
    val state: StateFlow<QuickNotesState> = _state.asStateFlow()

    private val generation = AtomicInteger()
    private val drafts = ConcurrentHashMap<Int, QuickNoteDraft>()
    private var etag: String? = null

    init {
        // Settle placeholders for captures the outbox delivers in the background.
        scope?.launch(start = CoroutineStart.UNDISPATCHED) {
            outbox.applied.collect { event ->
                try {
                    reconcile(event)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "could not reconcile ${event.entry.kind} ${event.entry.id}", e)
                }
            }
        }
    }

    /** The unsaved edit or capture kept for the editor, if any. */
    fun draft(id: Int): QuickNoteDraft? = drafts[id]

    /** Cleared on discard; a saved draft is cleared by the store itself. */
    fun dropDraft(id: Int) { drafts.remove(id) }

    // ── hydrate / refresh ────────────────────────────────────────────────────

    suspend fun hydrate() {
        if (_state.value.notes.isNotEmpty()) return
        val cached = cache.read(CACHE_KEY, CachedQuickNotes.serializer()) ?: return
        // Checked again after the cache read, because a refresh or capture may have filled the
        // list while the read was suspended, and the older cached copy must not overwrite it.
        if (_state.value.notes.isNotEmpty()) return
        etag = cached.etag
        _state.value = _state.value.copy(notes = QuickNotesLogic.sort(cached.notes))
    }

    /**
     * @return null when the request was honoured (success OR superseded — `forget()` during
     * the network call bumps the generation), or a [QuickNoteOutcome.Failed] describing why
     * this load failed.
     */
    suspend fun refresh(): QuickNoteOutcome? {
        if (!settings.isPaired) {
            _state.value = _state.value.copy(loading = false, error = NOT_PAIRED, offline = false)
            return QuickNoteOutcome.Failed(NOT_PAIRED)
        }
        _state.value = _state.value.copy(loading = true)
        val gen = generation.get()
        val fetched = api.quickNotes(etag)
        // A superseded result is dropped without touching state.
        if (gen != generation.get()) return null

        if (fetched is ApiResult.Ok) {
            etag = fetched.etag
            // A capture still in the outbox is not on the server yet, so its placeholder stays
            // until the outbox reports it.
            val owed = outbox.entries.value
                .filter { it.kind == OutboxKind.QUICK_NOTE_CREATE }
                .map { it.id }.toSet()
            // A placeholder is kept only while its clientId is still owed to the outbox. Once the
            // entry has left the outbox, the placeholder is dropped here.
            val pending = _state.value.notes.filter { it.isPending && it.clientId in owed }
            _state.value = QuickNotesState(
                notes = QuickNotesLogic.sort(pending + fetched.value.notes), syncedAt = clock(),
            )
            persist()
            return null
        }
        if (fetched is ApiResult.NotModified) {
            _state.value = _state.value.copy(
                loading = false, syncedAt = clock(), error = null, offline = false,
            )
            return null
        }
        val message = messageFor(fetched)
        // On 403 the list, drafts, etag and cached copy are all dropped. The state update below
        // still records the message.
        if (fetched is ApiResult.Failure && fetched.code == 403) wipe()
        _state.value = _state.value.copy(
            loading = false, error = message, offline = fetched is ApiResult.Offline,
        )
        return QuickNoteOutcome.Failed(message)
    }

    /** Drops the list, any drafts and the cached copy; a request in flight is ignored when it returns. */
    suspend fun forget() {
        // Bumped before clearing, so any call already in flight sees a different generation when
        // it returns and drops its result instead of repainting the old list.
        generation.incrementAndGet()
        _state.value = QuickNotesState()
        wipe()
    }

    /**
     * Unlike forget(), this keeps loading, message and offline as they were.
     */
    private suspend fun wipe() {
        etag = null
        drafts.clear()
        _state.value = _state.value.copy(notes = emptyList(), syncedAt = null)
        // A failed clear is only logged. The in-memory list is already empty.
        runCatching { cache.clear(CACHE_KEY) }.exceptionOrNull()?.let {
            Log.w(TAG, "could not clear the notes cache", it)
        }
    }

    /** Runs [block] on the app scope when there is one, so the caller leaving does not cancel it. */
    private suspend fun <T> onApp(block: suspend () -> T): T {
        val app = scope ?: return block()
        // Cancelling the caller cancels only the await. The block keeps running on the app scope.
        return app.async { block() }.await()
    }

    // ── creating ─────────────────────────────────────────────────────────────

    /**
     * Create a note. Whitespace runs in the title collapse to one space; a note needs a title
     * or some text.
     *
     * `clientId` identifies the note in the outbox; by default a fresh one is made per call.
     */
    suspend fun create(
        title: String,
        body: String,
        clientId: String = UUID.randomUUID().toString(),
    ): QuickNoteOutcome {
        // Whitespace runs become one space, e.g. "  Buy \n milk " becomes "Buy milk". An
        // all-whitespace title becomes null.
        val t = title.replace(Regex("\\s+"), " ").trim().ifEmpty { null }
        // Only trailing whitespace goes, so leading indentation in the body is kept.
        val b = body.trimEnd()
        if (t == null && b.isBlank()) return QuickNoteOutcome.Failed(EMPTY)
        // Capture runs on the app scope, so dismissing the sheet mid-capture does not cancel it.
        val app = scope
        return if (app != null) app.async { capture(t, b, clientId) }.await()
        else capture(t, b, clientId)
    }

    private suspend fun capture(title: String?, body: String, clientId: String): QuickNoteOutcome {
        // Queue first: the note counts as saved on the phone only once the outbox holds it.
        try {
            // The note is enqueued before any placeholder is shown. If the enqueue fails, no row
            // appears and the text is kept only as the NEW draft.
            outbox.enqueue(Outbox.quickNote(clientId, title, body))
        } catch (e: OutboxStorageException) {
            // "Queued" would be a lie — the capture still survives as a notes-screen draft.
            Log.w(TAG, "could not queue a note", e)
            drafts[NEW] = QuickNoteDraft(title.orEmpty(), body)
            return QuickNoteOutcome.Failed("Couldn't save this on the phone — its storage is full or damaged. Nothing was sent.")
        }
        // Optimistic placeholder, shown until the note is delivered or refused.
        val now = Instant.ofEpochMilli(clock()).toString()
        // The existing ids are passed in so the temporary id cannot collide with a row already in
        // the list.
        val placeholder = QuickNote(
            id = Outbox.tempIdFor(clientId, _state.value.notes.map { it.id }.toSet()),
            title = title,
            body = body,
            source = "android",
            createdAt = now,
            updatedAt = now,
            clientId = clientId,
        )
        // The compose draft is cleared only once the outbox holds the note.
        drafts.remove(NEW)
        edit { listOf(placeholder) + it }
        persist()

        // While unpaired, no delivery is tried and the entry waits in the outbox.
        if (!settings.isPaired) return QuickNoteOutcome.Queued(QUEUED)

        // Try to deliver now. Success settles the placeholder here; any other result leaves the
        // entry in the outbox and the placeholder stands until the drain reconciles it.
        val applied = outbox.drain(api).applied.firstOrNull { it.entry.id == clientId }
        when (applied) {
            is OutboxApplied.QuickNoteOk -> {
                settle(placeholder.id, applied.note)
                persist()
                return QuickNoteOutcome.Ok(applied.note)
            }
            is OutboxApplied.Rejected -> {
                edit { list -> list.filterNot { it.id == placeholder.id } }
                persist()
                return QuickNoteOutcome.Failed(applied.reason)
            }
            else -> {
                // Not delivered yet: the entry stays in the outbox and a drain is scheduled.
                appContext?.let { Alfred.scheduleOutboxDrain(it) }
                return QuickNoteOutcome.Queued(QUEUED)
            }
        }
    }

    /**
     * Everything unsaved from the editor in one request: the title/body patch and the pin
     * change. No-op saves never reach the network. Like [patch], the save runs on the app
     * scope, so dismissing the editor does not cancel it.
     */
    suspend fun saveEdit(
        note: QuickNote,
        title: String?,
        body: String,
        pinned: Boolean? = null,
    ): QuickNoteOutcome {
        val edits = buildMap<String, JsonElement> {
            QuickNotesLogic.patchFor(note, title.orEmpty(), body)?.let { putAll(it) }
            // Read before "pinned" is added, so a pin change alone never counts as typed.
            val typed = containsKey("title") || containsKey("body")
            if (pinned != null) put("pinned", JsonPrimitive(pinned))
            // This return leaves saveEdit itself, because buildMap is inline. When the text is
            // unchanged and pinned is null, the result is Ok(null) and nothing is sent.
            if (isEmpty()) return QuickNoteOutcome.Ok(null)
            // Only a typed save is kept as a draft — a pin-only change has no text to recover.
            if (typed) drafts[note.id] =
                QuickNoteDraft(title = title.takeIf { containsKey("title") }, body = body.takeIf { containsKey("body") })
        }
        return onApp {
            val outcome = patchNow(note, JsonObject(edits))
            if (outcome is QuickNoteOutcome.Ok) drafts.remove(note.id)
            outcome
        }
    }

    /** Partial update (`PATCH /actions/v1/quick-notes/{id}`).
     *
     * Runs on the app scope, so the editor's dismissal never cancels the save. A failure
     * returns normally (`Failed(detail)`). A 409 refreshes the list and returns
     * [QuickNoteOutcome.Stale]. */
    suspend fun patch(note: QuickNote, patch: JsonObject): QuickNoteOutcome =
        onApp { patchNow(note, patch) }

    private suspend fun patchNow(note: QuickNote, patch: JsonObject): QuickNoteOutcome {
        // A pending row carries a temporary id the server does not know.
        if (note.isPending) return QuickNoteOutcome.Failed(PENDING)
        // See deleteNow: a house switch during the call must not repaint or persist
        // the previous house's note into the one now paired in.
        val gen = generation.get()
        val result = api.patchQuickNote(note.id, patch)
        if (gen != generation.get()) {
            return QuickNoteOutcome.Failed(NOT_PAIRED)
        }
        if (result is ApiResult.Failure && result.code == 409) {
            // Our version is stale; the list is the source of truth now.
            etag = null
            refresh()
            return QuickNoteOutcome.Stale
        }
        if (result !is ApiResult.Ok) return QuickNoteOutcome.Failed(messageFor(result))
        settle(note.id, result.value)
        persist()
        return QuickNoteOutcome.Ok(result.value)
    }

    /** Pin, or unpin, one note. */
    suspend fun setPinned(note: QuickNote, pinned: Boolean): QuickNoteOutcome =
        patch(note, JsonObject(mapOf("pinned" to JsonPrimitive(pinned))))

    /**
     * Move a note to the trash. Optimistic: the row leaves the list at once and comes back if
     * the server refuses.
     */
    suspend fun delete(note: QuickNote): QuickNoteOutcome =
        onApp { deleteNow(note) }

    private suspend fun deleteNow(note: QuickNote): QuickNoteOutcome {
        if (note.isPending) return QuickNoteOutcome.Failed(PENDING)
        drafts.remove(note.id)
        // The row is removed before the request, so the list changes at once.
        edit { list -> list.filterNot { it.id == note.id } }
        // A forget() / house switch during the network call must NOT be undone by the
        // rollback: the note belonged to the house we just left, and resurrecting it into
        // whichever house is paired in now would repaint another owner's data onto the
        // current one.
        val gen = generation.get()
        val result = api.deleteQuickNote(note.id)
        if (gen != generation.get()) {
            return QuickNoteOutcome.Failed(NOT_PAIRED)
        }
        if (result !is ApiResult.Ok) {
            // The rollback prepends the note, and edit re-sorts it into place.
            edit { list -> listOf(note) + list }
            return QuickNoteOutcome.Failed(messageFor(result))
        }
        // The next refresh fetches the full list instead of trusting the old etag.
        etag = null
        persist()
        return QuickNoteOutcome.Ok(result.value)
    }

    /** Undo a [delete], returning the note the server put back. */
    suspend fun restore(note: QuickNote): QuickNoteOutcome = onApp {
        // Same supersede rule as delete.
        val gen = generation.get()
        val result = api.restoreQuickNote(note.id)
        if (gen != generation.get()) return@onApp QuickNoteOutcome.Failed(NOT_PAIRED)
        if (result !is ApiResult.Ok) return@onApp QuickNoteOutcome.Failed(messageFor(result))
        settle(note.id, result.value)
        etag = null
        persist()
        QuickNoteOutcome.Ok(result.value)
    }

    /**
     * Settle the placeholder for a capture the outbox delivered. Keyed by the captured
     * `clientId`; a missing placeholder is a silent no-op.
     */
    internal suspend fun reconcile(event: OutboxApplied) {
        if (event.entry.kind != OutboxKind.QUICK_NOTE_CREATE) return
        // Loads the cached list first, so a delivery that arrives before any screen has loaded
        // still finds its placeholder.
        hydrate() // the list may not be loaded yet
        // Only a pending row matches, so a note already settled by capture is left alone.
        val placeholder = _state.value.notes.firstOrNull { it.isPending && it.clientId == event.entry.id } ?: return
        when (event) {
            is OutboxApplied.QuickNoteOk -> settle(placeholder.id, event.note)
            is OutboxApplied.Rejected -> edit { it.filterNot { n -> n.id == placeholder.id } }
            else -> return
        }
        persist()
    }

    /** Replace the list with [notes], marked as synced now. */
    fun seed(notes: List<QuickNote>) {
        // Neither persisted nor given an etag.
        _state.value = QuickNotesState(notes = QuickNotesLogic.sort(notes), syncedAt = clock())
    }

    /**
     * Put a row the server returned into the list, dropping the row with [localId] and any
     * older copy of the same note.
     */
    private fun settle(localId: Int, note: QuickNote) {
        // Both ids are dropped, so a server row that a refresh already brought in is not listed
        // twice beside the settled copy.
        edit { list ->
            listOf(note) + list.filter { it.id != localId && it.id != note.id }
        }
    }

    private fun edit(transform: (List<QuickNote>) -> List<QuickNote>) {
        // Every change goes through sort, so the list order holds after any edit.
        _state.value = _state.value.copy(notes = QuickNotesLogic.sort(transform(_state.value.notes)))
    }

    private suspend fun persist() {
        try {
            cache.write(
                CACHE_KEY,
                CachedQuickNotes.serializer(),
                CachedQuickNotes(notes = _state.value.notes, etag = etag),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "could not cache the notes", e)
        }
    }

    /**
     * A refusal message from the result takes precedence over the offline and error texts.
     */
    private fun messageFor(result: ApiResult<*>): String = result.refusalMessage
        ?: if (result is ApiResult.Offline) OFFLINE
        else if (result is ApiResult.Failure) result.detail ?: "Alfred answered with an error (${result.code})."
        else "Couldn't load your notes."

    // Set by [get]; used to schedule an outbox drain when a capture is left queued.
    private var appContext: Context? = null

    companion object {
        private const val TAG = "QuickNotesStore"
        private const val CACHE_KEY = "quick-notes.json"

        /** The draft id used when the user is composing a new note rather than editing one. */
        const val NEW = 0

        internal const val EMPTY = "A note needs a title or some text."
        internal const val NOT_PAIRED = "Not paired — open Settings and paste a token."
        internal const val PENDING = "That note hasn’t synced yet — try again in a moment."
        internal const val OFFLINE = "Can’t reach Alfred — try again when there’s a signal."

        /** The capture is in the phone's outbox and will be sent later. */
        internal const val QUEUED = "Saved on this phone — it will sync when there’s a signal."

        @Volatile
        private var instance: QuickNotesStore? = null

        /** The process-wide store. */
        fun get(context: Context): QuickNotesStore {
            val app = context.applicationContext
            // Double-checked locking. The @Volatile field lets the unlocked read see a fully built
            // store.
            return instance ?: synchronized(this) {
                instance ?: QuickNotesStore(
                    Alfred.api(app), Alfred.cache(app), Alfred.settings(app), Alfred.outbox(app),
                    scope = Alfred.appScope,
                ).also {
                    // Set before the instance is published, so no caller sees a store without
                    // appContext.
                    it.appContext = app
                    instance = it
                }
            }
        }

        /** Replaces the shared instance; for tests. */
        internal fun resetForTest(replacement: QuickNotesStore? = null) {
            // Written without the lock. A later get() returns the replacement, or builds a new
            // store when it is null.
            instance = replacement
        }
    }
}
