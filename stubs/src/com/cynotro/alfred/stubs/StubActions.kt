/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app: the /actions routes of the
 * stand-in server (health, pairing, notes, quick notes, briefings, config, push) and /downloads.
 * See StubServer.kt.
 */
package com.cynotro.alfred.stubs

import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Defines the HTTP routes this test server answers under /actions and /downloads, each a StubRoute
 * whose handler runs against the shared StubState and returns ok, fail or notFound replies built
 * as JSON objects. A pairing claim compares the trimmed, upper-cased code with pairCode, locks
 * claims for pairLockSeconds after maxPairMisses wrong codes, and on success rotates the code and
 * adds a device with a new token under the owner caller. Notes are matched on client_msg_id, so a
 * repeat returns the first ack marked as a replay; a new note takes its intent from the hint or
 * its opening words, and is either held until holdUntil (cancellable only while holding) or
 * settled at once. Quick notes are matched on client_id, edits are refused with 409 when
 * if_updated_at differs, and deletion only stamps deletedAt so that restore can clear it.
 */
private const val ACTIONS = "/actions/v1"

// ─── notes ─────────────────────────────────────────────────────────────────

private fun StubState.event(kind: String, label: String, at: String?, detail: String? = null, pending: Boolean = false) =
    obj("at" to at, "kind" to kind, "label" to label, "detail" to detail, "pending" to pending)

/** The hold event is no longer pending once the note settles or is cancelled. */
private fun StubNote.endHold() =
    events.replaceAll { if (it.str("kind") == "hold") JsonObject(it + ("pending" to JsonPrimitive(false))) else it }

/** A note past its hold settles: a `todo` note becomes a to-do, any other is kept as a note. */
private fun StubState.settle(n: StubNote) {
    val at = n.holdUntil?.takeIf { n.status == "holding" } ?: stamp()
    n.endHold()
    if (n.intent == "todo") {
        val title = n.text.replace(Regex("^(todo|to-do|remind me to)[:,]?\\s*", RegexOption.IGNORE_CASE), "").trim()
        val t = addTodo(title.ifEmpty { n.text }, n.text, "note-${n.id}", n.source)
        n.target = obj("kind" to "todo", "id" to t.id.toString())
        n.events += event("todo", "Added to your to-dos", at, t.title)
    } else if (n.intent == "t3") {
        // The stand-in opens no real T3 session: the thread holds the note as its one message.
        val url = "$baseUrl/#/thread/note-${n.id}"
        n.target = obj("kind" to "t3_thread", "id" to "note-${n.id}", "url" to url)
        n.events += obj("at" to at, "kind" to "t3", "label" to "Sent to a T3 session", "url" to url, "pending" to false)
    } else {
        n.events += event("saved", "Kept as a note", at)
    }
    n.status = "settled"
    n.settledAt = at
    n.updatedAt = stamp()
}

/** Settles every held note whose window has passed; the server runs this before each call. */
fun StubState.settleDue() {
    val now = now()
    notes.filter { it.status == "holding" && instantOf(it.holdUntil)?.isAfter(now) == false }.forEach { settle(it) }
}

private fun noteJson(n: StubNote): JsonObject = obj(
    "id" to n.id, "text" to n.text, "client_msg_id" to n.clientMsgId, "source" to n.source, "status" to n.status,
    "intent" to n.intent, "ack" to n.ack, "hint" to n.hint, "target" to n.target, "hold_until" to n.holdUntil,
    "created_at" to n.createdAt, "updated_at" to n.updatedAt, "settled_at" to n.settledAt,
)

private fun ackJson(n: StubNote, replay: Boolean): JsonObject = obj(
    "ok" to true, "inbox_id" to n.id, "status" to if (n.status == "holding") "holding" else "received",
    "intent" to n.intent, "ack" to n.ack, "hold_until" to n.holdUntil.takeIf { n.status == "holding" },
    "target" to n.target, "replay" to replay,
)

private val STATUS_LABELS = mapOf("holding" to "Waiting — you can still cancel", "received" to "Received",
    "settled" to "Done", "cancelled" to "Cancelled")

// ─── quick notes ───────────────────────────────────────────────────────────

private fun quickJson(q: StubQuickNote): JsonObject = obj(
    "id" to q.id, "title" to q.title, "body" to q.body, "pinned" to q.pinned, "client_id" to q.clientId,
    "source" to q.source, "created_at" to q.createdAt, "updated_at" to q.updatedAt, "deleted_at" to q.deletedAt,
)

private fun StubState.quick(id: String): StubQuickNote? = quickNotes.firstOrNull { it.id == id.toInt() }

private fun StubState.briefingJson(b: StubBriefing): JsonObject = obj(
    "id" to b.id, "content" to b.content, "project" to b.project, "kind" to b.kind, "todo_id" to b.todoId,
    "created_at" to b.createdAt, "delivered_at" to b.deliveredAt, "delivered_via" to b.deliveredVia,
    "url" to b.url?.let { baseUrl + it },
)

internal fun actionRoutes(): List<StubRoute> = listOf(
    StubRoute("GET", "/actions/healthz", Access.OPEN) { _, _ -> health() },

    StubRoute("POST", "$ACTIONS/pair/claim", Access.OPEN) { req, _ ->
        val now = now()
        pairLockedUntil?.takeIf { it.isAfter(now) }?.let { until ->
            return@StubRoute fail(429, "too_many_attempts", "Too many wrong codes. Wait, then try again.",
                "retry_after_seconds" to Duration.between(now, until).seconds + 1)
        }
        val code = req.body.str("code")?.trim()?.uppercase()
        if (code != pairCode) {
            if (++pairMisses >= maxPairMisses) {
                pairMisses = 0
                pairLockedUntil = now.plusSeconds(pairLockSeconds)
            }
            return@StubRoute fail(400, "invalid_code", "That code is wrong, expired or already used.")
        }
        pairMisses = 0
        pairCode = newPairCode()
        announce("Next pairing code: $pairCode")
        val owner = callers.first { it.isOwner }
        val id = (devices.maxOfOrNull { it.id } ?: 0) + 1
        val created = stamp()
        val d = StubDevice(id, "Android phone $id", newToken(), pairAdmin, owner.id, created, lastSeenAt = created)
        devices += d
        ok(obj("ok" to true, "token" to d.token, "client_id" to d.id, "label" to d.label))
    },

    StubRoute("POST", "$ACTIONS/note", Access.DEVICE) { req, _ ->
        val b = req.body
        val clientMsgId = b.str("client_msg_id")?.ifBlank { null }
            ?: return@StubRoute fail(422, "invalid", "client_msg_id is missing.", "fields" to mapOf("client_msg_id" to "required"))
        notes.firstOrNull { it.clientMsgId == clientMsgId }?.let { return@StubRoute ok(ackJson(it, replay = true)) }
        val text = b.str("text")?.trim().orEmpty()
        if (text.isEmpty()) return@StubRoute fail(422, "invalid", "The note is empty.", "fields" to mapOf("text" to "required"))
        val hint = b.str("hint")
        val intent = hint ?: if (Regex("^(todo|to-do|remind me)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) "todo"
            else if (Regex("^(ask t3|t3)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) "t3" else "note"
        val created = stamp()
        val holdUntil = if (holdMs > 0) stampOf(instantOf(created)!!.plusMillis(holdMs)) else null
        val n = StubNote((notes.maxOfOrNull { it.id } ?: 0) + 1, text, clientMsgId, b.str("source"), hint, intent, created, holdUntil)
        n.ack = if (intent == "todo") "Got it — that goes on your to-dos." else "Got it."
        n.events += event("received", "Received", created)
        notes += n
        if (holdUntil != null) {
            n.status = "holding"
            n.events += event("hold", "Held so you can cancel", holdUntil, "until $holdUntil", pending = true)
        } else {
            settle(n)
        }
        ok(ackJson(n, replay = false))
    },

    StubRoute("GET", "$ACTIONS/notes", Access.DEVICE) { req, _ ->
        val since = req.query["since"]
        val rows = notes.filter { it.createdAt.after(since) }.sortedByDescending { it.id }
            .take(req.query["limit"]?.toIntOrNull() ?: 50)
        ok(obj("ok" to true, "count" to rows.size, "notes" to rows.map(::noteJson)))
    },

    StubRoute("GET", "$ACTIONS/notes/{id}", Access.DEVICE) { _, p ->
        val n = notes.firstOrNull { it.id == p[0].toInt() } ?: return@StubRoute notFound("The note")
        ok(obj("ok" to true, "note" to noteJson(n), "status_label" to (STATUS_LABELS[n.status] ?: n.status),
            "done" to (n.status != "holding" && n.status != "received"), "events" to n.events,
            "live" to n.target?.takeIf { it.str("kind") == "t3_thread" }?.let {
                obj("kind" to "t3_thread", "thread_id" to it.str("id"), "title" to n.text, "state" to "idle",
                    "updated_at" to n.settledAt, "message_count" to 1, "url" to it.str("url"),
                    "last_message" to obj("role" to "user", "at" to n.createdAt, "text" to n.text))
            }))
    },

    StubRoute("POST", "$ACTIONS/notes/{id}/cancel", Access.DEVICE) { _, p ->
        val n = notes.firstOrNull { it.id == p[0].toInt() } ?: return@StubRoute notFound("The note")
        when (n.status) {
            "cancelled" -> ok(obj("ok" to true, "note" to noteJson(n), "ack" to "Already cancelled."))
            "holding" -> {
                val now = stamp()
                n.status = "cancelled"
                n.updatedAt = now
                n.settledAt = now
                n.endHold()
                n.events += event("cancelled", "Cancelled", now)
                n.ack = "Cancelled — nothing was done."
                ok(obj("ok" to true, "note" to noteJson(n), "ack" to n.ack))
            }
            else -> fail(409, "too_late", "Too late to cancel — it has already been handled.", "note" to noteJson(n))
        }
    },

    StubRoute("GET", "$ACTIONS/quick-notes", Access.DEVICE) { req, _ ->
        val rows = quickNotes.filter { it.deletedAt == null }
            .sortedWith(compareByDescending<StubQuickNote> { it.pinned }.thenByDescending { it.updatedAt })
        val list = JsonArray(rows.map(::quickJson))
        tagged(req, list) {
            obj("ok" to true, "notes" to list, "count" to rows.size,
                "watermark" to quickNotes.maxOfOrNull { it.updatedAt }, "server_time" to stamp())
        }
    },

    StubRoute("POST", "$ACTIONS/quick-notes", Access.DEVICE) { req, _ ->
        val b = req.body
        val clientId = b.str("client_id")
        quickNotes.firstOrNull { clientId != null && it.clientId == clientId }?.let {
            return@StubRoute ok(obj("ok" to true, "note" to quickJson(it), "created" to false))
        }
        val title = b.str("title")?.trim()?.ifEmpty { null }
        val body = b.str("body")?.trimEnd().orEmpty()
        if (title == null && body.isBlank()) return@StubRoute fail(422, "invalid", "The note is empty.", "fields" to mapOf("body" to "required"))
        val q = StubQuickNote((quickNotes.maxOfOrNull { it.id } ?: 0) + 1, clientId, b.str("source"), stamp())
        q.title = title
        q.body = body
        quickNotes += q
        ok(obj("ok" to true, "note" to quickJson(q), "created" to true), 201)
    },

    StubRoute("PATCH", "$ACTIONS/quick-notes/{id}", Access.DEVICE) { req, p ->
        val q = quick(p[0])?.takeIf { it.deletedAt == null } ?: return@StubRoute notFound("The note")
        val b = req.body
        val guard = b.str("if_updated_at")
        if (guard != null && guard != q.updatedAt) {
            return@StubRoute fail(409, "stale", "This note changed since you opened it.", "note" to quickJson(q))
        }
        if (b.containsKey("title")) q.title = b.str("title")?.trim()?.ifEmpty { null }
        b.str("body")?.let { q.body = it.trimEnd() }
        b.bool("pinned")?.let { q.pinned = it }
        q.updatedAt = stamp()
        ok(obj("ok" to true, "note" to quickJson(q)))
    },

    StubRoute("DELETE", "$ACTIONS/quick-notes/{id}", Access.DEVICE) { _, p ->
        val q = quick(p[0]) ?: return@StubRoute notFound("The note")
        if (q.deletedAt == null) {
            q.deletedAt = stamp()
            q.updatedAt = q.deletedAt!!
        }
        ok(obj("ok" to true, "note" to quickJson(q)))
    },

    StubRoute("POST", "$ACTIONS/quick-notes/{id}/restore", Access.DEVICE) { _, p ->
        val q = quick(p[0]) ?: return@StubRoute notFound("The note")
        if (q.deletedAt != null) {
            q.deletedAt = null
            q.updatedAt = stamp()
        }
        ok(obj("ok" to true, "note" to quickJson(q)))
    },

    StubRoute("GET", "$ACTIONS/briefings", Access.DEVICE) { req, _ ->
        val unread = req.query["unread"] != "0"
        val since = req.query["since"]
        val rows = briefings.filter { (!unread || it.deliveredAt == null) && it.createdAt.after(since) }
            .sortedByDescending { it.createdAt }.take(req.query["limit"]?.toIntOrNull() ?: 50)
        val list = JsonArray(rows.map { briefingJson(it) })
        tagged(req, list) { obj("ok" to true, "briefings" to list, "count" to rows.size) }
    },

    StubRoute("POST", "$ACTIONS/briefings/{id}/ack", Access.DEVICE) { _, p ->
        val b = briefings.firstOrNull { it.id == p[0].toInt() } ?: return@StubRoute notFound("The briefing")
        if (b.deliveredAt == null) {
            b.deliveredAt = stamp()
            b.deliveredVia = "app"
        }
        ok(briefingJson(b))
    },

    StubRoute("GET", "$ACTIONS/config", Access.DEVICE) { _, _ ->
        ok(obj("origin" to baseUrl, "t3_url" to baseUrl, "voice_number" to voiceNumber,
            "voice_number_display" to voiceNumberDisplay, "timezone" to timezone, "owner_name" to ownerName,
            "assistant_name" to assistantName, "features" to emptyList<String>()))
    },

    StubRoute("POST", "$ACTIONS/push/register", Access.DEVICE) { req, _ ->
        val token = req.body.str("token")?.ifBlank { null }
            ?: return@StubRoute fail(422, "invalid", "The push token is missing.", "fields" to mapOf("token" to "required"))
        req.device!!.pushToken = token
        ok(obj("ok" to true, "push" to true))
    },

    StubRoute("DELETE", "$ACTIONS/push/register", Access.DEVICE) { req, _ ->
        req.device!!.pushToken = null
        ok(obj("ok" to true, "push" to false))
    },
)

internal fun downloadRoutes(): List<StubRoute> = listOf(
    StubRoute("GET", "/downloads/latest\\.json", Access.OPEN) { _, _ -> ok(JsonObject(manifest)) },

    StubRoute("GET", "/downloads/{name}", Access.OPEN) { _, p ->
        val file = File(downloadsDir, p[0]).takeIf { it.isFile && !p[0].startsWith(".") } ?: return@StubRoute notFound("The file")
        StubReply(200, bytes = file.readBytes(), contentType = "application/vnd.android.package-archive")
    },
)
