/*
 * Keeps the note feed in a StateFlow, mirrors it to a disk cache, and keeps it in step with a
 * durable outbox queue and the server. A post is first written to the outbox, then drawn as a
 * placeholder that carries a negative id, then sent by draining the queue. The placeholder is then
 * swapped for the server's settled note or marked failed. Refresh merges server notes with
 * placeholders still waiting in the outbox, and, when a scope is given, outcomes the outbox
 * settles elsewhere reach the feed through reconcile.
 */
package com.cynotro.alfred.voice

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
import com.cynotro.alfred.net.Note
import com.cynotro.alfred.net.NoteAck
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The single owner of the note feed. [post] goes to the queue file *before* anything is sent;
 * everything else reconciles what the outbox reports.
 */
class NotesStore(
    private val api: AlfredApi,
    private val cache: DiskCache,
    private val settings: AlfredSettings,
    private val outbox: Outbox,
    private val clock: () -> Long = System::currentTimeMillis,
    /** When set, outcomes the outbox settles on its own are folded into the feed. */
    private val scope: CoroutineScope? = null,
) {
    /**
     * Every change replaces the whole NotesState value, so collectors of state see each step as
     * one snapshot.
     */
    private val _state = MutableStateFlow(NotesState())
    val state: StateFlow<NotesState> = _state.asStateFlow()

    /** Set by [get] only: without it there is no app to retry a send through. */
    private var appContext: Context? = null

    init {
        // UNDISPATCHED runs the collector on the constructing thread until its first suspension,
        // so the subscription to outbox.applied starts before the constructor returns rather than
        // on a later dispatch.
        scope?.launch(start = CoroutineStart.UNDISPATCHED) {
            outbox.applied.collect { event ->
                try {
                    reconcile(event)
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so cancelling the scope ends collection; any other
                    // error is only logged, so one bad event does not stop later ones from being
                    // folded in.
                    throw cancelled
                } catch (error: Exception) {
                    Log.w(
                        "NotesStore",
                        "could not reconcile ${event.entry.kind} ${event.entry.id}",
                        error,
                    )
                }
            }
        }
    }

    /** Show the cached feed immediately. */
    suspend fun hydrate() {
        if (_state.value.notes.isNotEmpty()) return
        val cached = cache.read(CACHE_FILE, CachedNotes.serializer()) ?: return
        // Checked again after the suspending read: if a post or refresh filled the feed meanwhile,
        // the older cached list must not overwrite it.
        if (_state.value.notes.isNotEmpty()) return
        _state.value = _state.value.copy(notes = cached.notes)
    }

    /**
     * Returns null on success and Failed otherwise. Success builds a fresh NotesState, so fields
     * it does not pass take NotesState's defaults.
     */
    suspend fun refresh(limit: Int = RECENT_LIMIT): NoteOutcome? {
        if (!settings.isPaired) {
            _state.value = _state.value.copy(loading = false, error = NOT_PAIRED)
            return NoteOutcome.Failed(NOT_PAIRED)
        }
        _state.value = _state.value.copy(loading = true)

        val result = api.notes(limit = limit)
        return when (result) {
            is ApiResult.Ok -> {
                val heldBack = outbox.entries.value.map { it.id }.toSet()
                val landed = result.value.notes.mapNotNull { it.clientMsgId }.toSet()
                val pending = _state.value.notes.filter { note ->
                    val clientMsgId = note.clientMsgId
                    // A local placeholder survives only while its outbox entry exists and the
                    // server list lacks its clientMsgId. For example, a placeholder for "a" still
                    // queued is kept ahead of the server notes, but once the server returns a note
                    // with clientMsgId "a" the placeholder is dropped.
                    note.id < 0 && clientMsgId != null && clientMsgId in heldBack && clientMsgId !in landed
                }
                _state.value = NotesState(
                    notes = pending + result.value.notes,
                    loading = false,
                    syncedAt = clock(),
                )
                persist()
                null
            }
            else -> {
                val message = messageFor(result)
                _state.value = _state.value.copy(loading = false, error = message)
                NoteOutcome.Failed(message)
            }
        }
    }

    suspend fun post(
        text: String,
        source: String,
        hint: String? = null,
        clientMsgId: String = UUID.randomUUID().toString(),
    ): NoteOutcome {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return NoteOutcome.Failed("Nothing to send.")

        // Everything from here runs in the app scope so it outlives the caller.
        val app = scope
        // async in the app scope keeps the capture running if the caller is cancelled; only the
        // caller's await is cancelled.
        if (app == null) return capture(trimmed, source, hint, clientMsgId)
        return app.async { capture(trimmed, source, hint, clientMsgId) }.await()
    }

    private suspend fun capture(
        text: String,
        source: String,
        hint: String?,
        clientMsgId: String,
    ): NoteOutcome {
        // 1. Make the capture durable before anything else.
        try {
            val entry = Outbox.note(clientMsgId, text, source, hint)
            // The entry is queued before any placeholder is drawn. If storage fails, the method
            // returns without changing the feed, so the feed never shows a note that has no queued
            // record.
            outbox.enqueue(entry)
        } catch (storage: OutboxStorageException) {
            // Never run without a record of the capture.
            Log.w("NotesStore", "could not queue a note", storage)
            return NoteOutcome.Failed(
                "Couldn't save this on the phone — its storage is full or damaged. Nothing was sent.",
            )
        }

        // 2. Draw it at once, at an id no server id can collide with.
        val placeholderId = Outbox.tempIdFor(clientMsgId, _state.value.notes.map { it.id }.toSet())
        val placeholder = Note(
            id = placeholderId,
            text = text,
            clientMsgId = clientMsgId,
            source = source,
            status = STATUS_QUEUED,
            ack = QUEUED_ACK,
            createdAt = Instant.ofEpochMilli(clock()).toString(),
        )
        // Prepended, so the feed lists the newest note first.
        _state.value = _state.value.copy(notes = listOf(placeholder) + _state.value.notes)
        persist()

        // When not paired, no send is attempted and the entry stays in the outbox.
        if (!settings.isPaired) {
            return NoteOutcome.Queued(placeholder, NOT_PAIRED_QUEUED)
        }

        // 3. Try now, through the queue — the same path a later retry uses.
        val report = outbox.drain(api)
        // A drain can settle other entries too; only the outcome whose entry id matches this
        // clientMsgId decides the result here.
        val mine = report.applied.find { it.entry.id == clientMsgId }

        return when {
            mine is OutboxApplied.NoteOk -> {
                val sent = settled(placeholder, mine.ack)
                // The placeholder's negative id is replaced by the server's inboxId through
                // settled.
                replace(placeholderId, sent)
                persist()
                NoteOutcome.Sent(mine.ack, sent)
            }
            mine is OutboxApplied.Rejected -> {
                val message = mine.reason
                // A rejected note keeps its placeholder id and is shown as failed with the
                // server's reason.
                replace(placeholderId, placeholder.copy(ack = null, status = "failed", error = message))
                persist()
                NoteOutcome.Failed(message)
            }
            else -> {
                // Offline, or the token went away. Leave it safe and tell the truth about it.
                appContext?.let { Alfred.scheduleOutboxDrain(it) }
                NoteOutcome.Queued(placeholder, QUEUED_ACK)
            }
        }
    }

    /**
     * Keeps text, source and createdAt from the placeholder and takes the id, status, intent, ack
     * text and hold time from the server's ack.
     */
    private fun settled(placeholder: Note, ack: NoteAck) = placeholder.copy(
        id = ack.inboxId,
        status = ack.status,
        intent = ack.intent,
        ack = ack.ack,
        holdUntil = ack.holdUntil,
    )

    /**
     * Fold one outcome the queue settled *without* this store asking for it into the matching
     * placeholder.
     */
    internal suspend fun reconcile(event: OutboxApplied) {
        if (event.entry.kind != OutboxKind.NOTE) return
        hydrate()
        // The feed is hydrated first so a placeholder stored in the cache can still be matched
        // when the feed is empty. If capture already settled the placeholder, its id is no longer
        // negative, nothing matches, and the same outcome is not applied twice.
        val placeholder = _state.value.notes.find { it.id < 0 && it.clientMsgId == event.entry.id }
            ?: return
        when (event) {
            is OutboxApplied.NoteOk -> replace(placeholder.id, settled(placeholder, event.ack))
            is OutboxApplied.Rejected -> replace(
                placeholder.id,
                placeholder.copy(ack = null, status = "failed", error = event.reason),
            )
            else -> return // Still queued: the placeholder truthfully still is.
        }
        persist()
    }

    /** Cancels a note the server already has; a placeholder has nothing to cancel yet. */
    suspend fun cancel(noteId: Int): NoteOutcome {
        // A negative id is a local placeholder.
        if (noteId < 0) return NoteOutcome.Failed("That note hasn't been sent yet.")

        return when (val result = api.cancelNote(noteId)) {
            is ApiResult.Ok -> {
                // The server's returned note replaces the local one in place.
                replace(noteId, result.value)
                persist()
                NoteOutcome.Sent(
                    NoteAck(inboxId = noteId, status = result.value.status, ack = result.value.ack),
                    result.value,
                )
            }
            is ApiResult.Failure -> {
                // A 409 conflict is reported as the note having already started.
                if (result.code == 409) NoteOutcome.Failed("Too late — that one already started.")
                else NoteOutcome.Failed(messageFor(result))
            }
            else -> NoteOutcome.Failed(messageFor(result))
        }
    }

    /** Replaces the feed outright. */
    fun seed(notes: List<Note>) {
        // The seeded list is not persisted to the cache.
        _state.value = NotesState(notes = notes, syncedAt = clock())
    }

    private fun replace(inboxId: Int, note: Note) {
        val current = _state.value.notes
        val index = current.indexOfFirst { it.id == inboxId }
        // A missing id prepends the note. For example, [placeholder -1, note 42] where -1 resolves
        // to 42 becomes [new 42, old 42], and distinctBy keeps the first, newer copy.
        val replaced = if (index < 0) listOf(note) + current else current.toMutableList().also { it[index] = note }
        _state.value = _state.value.copy(
            notes = replaced.distinctBy { it.id }, // a note resolving late must not appear twice
        )
    }

    private suspend fun persist() {
        // Only the first RECENT_LIMIT notes are cached.
        cache.write(CACHE_FILE, CachedNotes.serializer(), CachedNotes(_state.value.notes.take(RECENT_LIMIT)))
    }

    /**
     * A refusal message from the result wins over the generic offline or load-failure text.
     */
    private fun messageFor(result: ApiResult<*>): String = result.refusalMessage ?: when (result) {
        is ApiResult.Offline -> "Offline — showing the last synced notes."
        else -> "Couldn't load your notes."
    }

    companion object {
        const val RECENT_LIMIT = 25
        const val NOT_PAIRED = "Not paired — open Settings and paste a token."
        const val NOT_PAIRED_QUEUED = "Not paired — saved here. It will send when you pair in Settings."
        const val QUEUED_ACK = "Queued — will send when there's a signal."
        const val STATUS_QUEUED = "queued"
        private const val CACHE_FILE = "notes.json"

        @Volatile
        private var instance: NotesStore? = null

        fun get(context: Context): NotesStore {
            val app = context.applicationContext
            // Double-checked locking on the volatile instance lets calls after creation skip the
            // lock. appContext is set before the instance is published.
            return instance ?: synchronized(this) {
                instance ?: NotesStore(
                    api = Alfred.api(app),
                    cache = Alfred.cache(app),
                    settings = Alfred.settings(app),
                    outbox = Alfred.outbox(app),
                    scope = Alfred.appScope,
                ).also {
                    it.appContext = app
                    instance = it
                }
            }
        }

        @androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.TESTS)
        internal fun resetForTest(replacement: NotesStore? = null) {
            // Lets tests swap in or clear the shared instance so the next get builds or returns
            // the replacement.
            instance = replacement
        }
    }

}
