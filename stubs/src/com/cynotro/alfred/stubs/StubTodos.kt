/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app: the /todo routes of the
 * stand-in server (health, todos, their transitions and comments). See StubServer.kt.
 */
package com.cynotro.alfred.stubs

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private const val TODO = "/todo/v1"

/** `{ok, db, t3, failing, parse_pending}`; a 503 while anything fails. */
internal fun StubState.health(): StubReply {
    val failing = listOfNotNull("db".takeIf { !db }, "t3".takeIf { !t3 })
    val body = obj("ok" to failing.isEmpty(), "db" to db, "t3" to t3, "failing" to failing, "parse_pending" to 0)
    return ok(body, if (failing.isEmpty()) 200 else 503)
}

internal fun StubState.todo(id: String): StubTodo? = todos.firstOrNull { it.id == id.toInt() }

/** The earliest question on the todo that has no answer yet. */
private fun StubState.openQuestion(t: StubTodo): StubComment? =
    comments.firstOrNull { it.todoId == t.id && it.kind == "question" && it.answeredAt == null }

internal fun StubState.todoJson(t: StubTodo): JsonObject = obj(
    "id" to t.id,
    "display_title" to (t.title ?: t.rawText?.lineSequence()?.firstOrNull()?.trim()?.take(80)?.ifBlank { null } ?: "(untitled)"),
    "title" to t.title,
    "raw_text" to t.rawText,
    "status" to t.status,
    "priority" to t.priority,
    "interested_party" to t.party,
    "category" to t.category,
    "tags" to t.tags,
    "due_at" to t.dueAt,
    "snoozed_until" to t.snoozedUntil,
    "est_minutes" to t.estMinutes,
    "est_bucket" to t.estMinutes?.let { m -> ESTIMATES.lastOrNull { m >= it.first }?.second },
    "source" to t.source,
    "parse_state" to "none",
    "needs_review" to t.needsReview,
    "client_id" to t.clientId,
    "created_at" to t.createdAt,
    "updated_at" to t.updatedAt,
    "completed_at" to t.completedAt,
    "comment_count" to comments.count { it.todoId == t.id },
    "open_question" to openQuestion(t)?.let { q ->
        obj("id" to q.id, "author" to q.author, "body" to q.body, "created_at" to q.createdAt)
    },
)

/** The app's effort buckets (todo/Buckets.kt EST_ORDER), each from its lowest minute count. */
private val ESTIMATES = listOf(0 to "<1m", 1 to "1–5m", 5 to "5–10m", 10 to "10–30m", 30 to "30–60m", 60 to "1h+")

/** A `YYYY-MM-DD` due is the end of that day (23:59:59) in the owner's [zone]; an instant stays as it is. */
private fun dueOf(value: String?, zone: String): String? =
    value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { stampOf(it.atTime(23, 59, 59).atZone(ZoneId.of(zone)).toInstant()) } ?: value

private fun commentJson(c: StubComment): JsonObject = obj(
    "id" to c.id, "todo_id" to c.todoId, "kind" to c.kind, "body" to c.body, "author" to c.author,
    "author_is_owner" to c.authorIsOwner, "reply_to" to c.replyTo, "answered_at" to c.answeredAt,
    "created_at" to c.createdAt,
)

/** `{label, open_count, total}` per distinct value, by label. */
private fun labelCounts(rows: List<StubTodo>, labels: (StubTodo) -> List<String>) =
    rows.flatMap { t -> labels(t).map { it to t } }.groupBy({ it.first }, { it.second }).toSortedMap()
        .map { (label, ts) -> obj("label" to label, "open_count" to ts.count { it.status == "open" }, "total" to ts.size) }

/** A new todo; its display title falls back to the first line of [StubTodo.rawText]. */
internal fun StubState.addTodo(title: String?, text: String?, clientId: String?, source: String?): StubTodo =
    StubTodo((todos.maxOfOrNull { it.id } ?: 0) + 1, clientId, source, stamp()).also {
        it.title = title
        it.rawText = text
        todos += it
    }

/** Applies the todo fields present in [body]; JSON null clears a field. */
private fun StubTodo.patch(body: JsonObject, zone: String) {
    fun text(key: String, set: (String?) -> Unit) {
        if (body.containsKey(key)) set(body.str(key)?.trim()?.ifEmpty { null })
    }
    text("title") { title = it }
    text("category") { category = it }
    text("interested_party") { party = it }
    text("priority") { priority = it }
    text("due_at") { dueAt = dueOf(it, zone) }
    text("snoozed_until") { snoozedUntil = it }
    if (body.containsKey("est_minutes")) estMinutes = body.int("est_minutes")
    body.strings("tags")?.let { tags = it.map(String::trim).filter(String::isNotEmpty).distinct() }
}

internal fun todoRoutes(): List<StubRoute> = listOf(
    StubRoute("GET", "/todo/healthz", Access.OPEN) { _, _ -> health() },

    StubRoute("GET", "$TODO/todos", Access.DEVICE) { req, _ ->
        val status = req.query["status"]?.takeIf { it != "all" }
        val since = req.query["updated_since"]
        val rows = todos.filter { (status == null || it.status == status) && it.updatedAt.after(since) }
        val list = JsonArray(rows.map { todoJson(it) })
        val meta = obj(
            "parties" to labelCounts(todos) { listOfNotNull(it.party) },
            "categories" to labelCounts(todos) { listOfNotNull(it.category) },
            "tags" to labelCounts(todos) { it.tags },
        )
        tagged(req, JsonArray(listOf(list, meta))) {
            obj("ok" to true, "todos" to list, "meta" to meta, "count" to rows.size,
                "watermark" to todos.maxOfOrNull { it.updatedAt }, "server_time" to stamp(), "timezone" to timezone)
        }
    },

    StubRoute("GET", "$TODO/todos/{id}", Access.DEVICE) { _, p ->
        todo(p[0])?.let { ok(obj("ok" to true, "todo" to todoJson(it))) } ?: notFound("The to-do")
    },

    StubRoute("POST", "$TODO/todos", Access.DEVICE) { req, _ ->
        val b = req.body
        val clientId = b.str("client_id")
        val known = clientId?.let { id -> todos.firstOrNull { it.clientId == id } }
        val title = b.str("title")?.trim()?.ifEmpty { null }
        val text = b.str("text")?.trim()?.ifEmpty { null }
        when {
            known != null -> ok(todoJson(known))
            title == null && text == null -> fail(422, "invalid", "A to-do needs a title or some text.",
                "fields" to mapOf("text" to "Say what the to-do is."))
            else -> {
                val t = addTodo(title, text, clientId, b.str("source"))
                t.patch(b, timezone)
                ok(todoJson(t), 201)
            }
        }
    },

    StubRoute("PATCH", "$TODO/todos/{id}", Access.DEVICE) { req, p ->
        val t = todo(p[0]) ?: return@StubRoute notFound("The to-do")
        val guard = req.body.str("if_updated_at")
        if (guard != null && guard != t.updatedAt) {
            return@StubRoute fail(409, "stale", "This to-do changed since you loaded it.", "todo" to todoJson(t))
        }
        t.patch(req.body, timezone)
        t.updatedAt = stamp()
        ok(todoJson(t))
    },

    StubRoute("POST", "$TODO/todos/{id}/(complete|reopen|drop|restore)", Access.DEVICE) { _, p ->
        val t = todo(p[0]) ?: return@StubRoute notFound("The to-do")
        val now = stamp()
        t.status = if (p[1] == "complete") "done" else if (p[1] == "drop") "dropped" else "open"
        t.completedAt = if (p[1] == "complete") now else null
        t.updatedAt = now
        ok(todoJson(t))
    },

    StubRoute("GET", "$TODO/todos/{id}/comments", Access.DEVICE) { _, p ->
        val t = todo(p[0]) ?: return@StubRoute notFound("The to-do")
        ok(obj("ok" to true, "comments" to comments.filter { it.todoId == t.id }.map(::commentJson)))
    },

    StubRoute("POST", "$TODO/todos/{id}/comments", Access.DEVICE) { req, p ->
        val t = todo(p[0]) ?: return@StubRoute notFound("The to-do")
        val b = req.body
        val clientId = b.str("client_id")
        comments.firstOrNull { clientId != null && it.todoId == t.id && it.clientId == clientId }?.let {
            return@StubRoute ok(obj("ok" to true, "created" to false, "comment" to commentJson(it), "todo" to todoJson(t)))
        }
        val text = b.str("body")?.trim().orEmpty()
        if (text.isEmpty()) return@StubRoute fail(422, "invalid", "The comment is empty.", "fields" to mapOf("body" to "Write something."))
        val replyTo = b.int("reply_to")
        val parent = replyTo?.let { id -> comments.firstOrNull { it.id == id && it.todoId == t.id } }
        if (replyTo != null && parent == null) return@StubRoute notFound("The comment being answered")
        val now = stamp()
        val c = StubComment((comments.maxOfOrNull { it.id } ?: 0) + 1, t.id, if (parent != null) "reply" else "comment",
            text, ownerName, true, replyTo, now, clientId)
        comments += c
        // Answering an open question closes it, and the answer goes back where the question came from.
        val answered = parent?.takeIf { it.kind == "question" && it.answeredAt == null }
        answered?.answeredAt = now
        t.updatedAt = now
        ok(obj("ok" to true, "created" to true, "comment" to commentJson(c), "todo" to todoJson(t),
            "relayed" to answered?.channel?.let { obj("channel" to it) }), 201)
    },
)
