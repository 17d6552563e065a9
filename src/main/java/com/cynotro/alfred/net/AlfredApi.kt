package com.cynotro.alfred.net

import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Lenient, tolerant-of-additions JSON for the wire. */
val alfredJson: Json = Json {
    // Unknown keys in an answer are skipped, so a server that adds fields does not break decoding.
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and an absent nullable field decodes as null.
    explicitNulls = false
    // Properties still at their default value are not written into request bodies.
    encodeDefaults = false
    // Accepts loosely formed JSON, such as unquoted strings, that strict mode rejects.
    isLenient = true
}

/**
 * The one class that talks to the server, for both the todo and the
 * actions prefixes.
 *
 * Reads the *current* endpoint on every call, so a changed base URL or
 * auth token takes effect on the very next request. Every method returns
 * an [ApiResult]; this class never throws on a network or server failure.
 */
class AlfredApi(
    private val endpoint: () -> Endpoint,
    internal val client: OkHttpClient = defaultClient(),
) {

    /** Convenience for callers (and tests) that hold the base and token apart. */
    constructor(
        baseUrl: () -> String,
        token: () -> String?,
        client: OkHttpClient = defaultClient(),
    ) : this(endpoint = { Endpoint(baseUrl(), token()) }, client = client)

    // ─── health ────────────────────────────────────────────────────────────

    suspend fun todoHealth(): ApiResult<Health> =
        get("/todo/healthz", authenticated = false, bodyOnFailure = HEALTH_BODY_CODES,
            parse = { alfredJson.decodeFromString<Health>(it) })

    suspend fun actionsHealth(): ApiResult<Health> =
        get("/actions/healthz", authenticated = false, bodyOnFailure = HEALTH_BODY_CODES,
            parse = { alfredJson.decodeFromString<Health>(it) })

    // ─── todos ─────────────────────────────────────────────────────────────

    /**
     * `GET /todo/v1/todos?status=&updated_since=` — [etag] is sent as
     * `If-None-Match`.
     */
    suspend fun todos(status: String? = null, updatedSince: String? = null, etag: String? = null):
        ApiResult<TodosResponse> {
        // Both parameters are optional, so the query may be empty, hold one pair or hold both.
        val query = buildString {
            if (status != null) append("status=").append(URLEncoder.encode(status, "UTF-8"))
            if (updatedSince != null) {
                // The ampersand is added only when status was already appended, e.g. status "open"
                // and updatedSince "a b" give "status=open&updated_since=a+b".
                if (isNotEmpty()) append('&')
                append("updated_since=").append(URLEncoder.encode(updatedSince, "UTF-8"))
            }
        }
        // With no filters the path carries no "?" at all.
        val path = TODO_PREFIX + "/todos" + if (query.isEmpty()) "" else "?$query"
        // A 304 answer to the If-None-Match header becomes NotModified carrying the response's
        // ETag, and no body is parsed.
        return get(path, ifNoneMatch = etag, parse = { alfredJson.decodeFromString<TodosResponse>(it) })
    }

    /**
     * parseTodo accepts both the bare and the wrapped answer shape.
     */
    suspend fun todo(id: Int): ApiResult<Todo> =
        get(TODO_PREFIX + "/todos/$id", parse = { parseTodo(it) })

    /** `POST /todo/v1/todos`. */
    suspend fun createTodo(
        text: String? = null,
        title: String? = null,
        fields: JsonObject = JsonObject(emptyMap()),
        clientId: String = UUID.randomUUID().toString(),
        source: String = SOURCE_TEXT,
    ): ApiResult<Todo> {
        val body = buildJsonObject {
            // Caller fields go in first, so a later put of client_id, source, text or title
            // replaces a same-named key from fields.
            for ((key, value) in fields) put(key, value)
            // The default clientId is a fresh UUID on each call, so a caller that retries must
            // pass the same id explicitly to reuse it.
            put("client_id", clientId)
            put("source", source)
            if (text != null) put("text", text)
            if (title != null) put("title", title)
        }
        return send("POST", TODO_PREFIX + "/todos", body = body, parse = { parseTodo(it) })
    }

    /** `PATCH /todo/v1/todos/{id}`. */
    suspend fun patchTodo(id: Int, patch: JsonObject): ApiResult<Todo> =
        send("PATCH", TODO_PREFIX + "/todos/$id", body = patch, parse = { parseTodo(it) })

    suspend fun todoComments(id: Int): ApiResult<TodoCommentsResponse> =
        get(TODO_PREFIX + "/todos/$id/comments", parse = { alfredJson.decodeFromString<TodoCommentsResponse>(it) })

    /** `POST /todo/v1/todos/{id}/comments`. */
    suspend fun postTodoComment(id: Int, body: String, replyTo: Int?, clientId: String): ApiResult<TodoCommentPosted> {
        // source is fixed to "app" here, unlike the configurable source of createTodo.
        val payload = buildJsonObject {
            put("body", body)
            put("client_id", clientId)
            put("source", "app")
            // reply_to is left out of the payload entirely when there is no parent comment.
            if (replyTo != null) put("reply_to", replyTo)
        }
        return send("POST", TODO_PREFIX + "/todos/$id/comments", body = payload,
            parse = { alfredJson.decodeFromString<TodoCommentPosted>(it) })
    }

    /**
     * All five state changes share transition, differing only in the last path segment.
     */
    suspend fun completeTodo(id: Int): ApiResult<Todo> = transition(id, "complete")
    suspend fun reopenTodo(id: Int): ApiResult<Todo> = transition(id, "reopen")
    suspend fun dropTodo(id: Int): ApiResult<Todo> = transition(id, "drop")
    suspend fun restoreTodo(id: Int): ApiResult<Todo> = transition(id, "restore")
    suspend fun reparseTodo(id: Int): ApiResult<Todo> = transition(id, "reparse")

    /**
     * An empty JSON object is sent because send builds POST with a body, and OkHttp rejects a POST
     * without one.
     */
    private suspend fun transition(id: Int, verb: String): ApiResult<Todo> =
        send("POST", TODO_PREFIX + "/todos/$id/$verb", body = JsonObject(emptyMap()), parse = { parseTodo(it) })

    /** Accepts either a bare todo or one wrapped under a non-null "todo" key. */
    private fun parseTodo(raw: String): Todo {
        // Parsed to a tree first so the wrapper shape can be checked before typed decoding.
        val root = alfredJson.parseToJsonElement(raw)
        val inner = (root as? JsonObject)?.get("todo")?.takeIf { it !is JsonNull } ?: root
        return alfredJson.decodeFromJsonElement(Todo.serializer(), inner)
    }

    // ─── quick notes ───────────────────────────────────────────────────────

    /**
     * `GET /actions/v1/quick-notes` — [etag] is sent as `If-None-Match`;
     * a `304` is [ApiResult.NotModified].
     */
    suspend fun quickNotes(etag: String? = null): ApiResult<QuickNotesResponse> =
        get(ACTIONS_PREFIX + "/quick-notes", ifNoneMatch = etag,
            parse = { alfredJson.decodeFromString<QuickNotesResponse>(it) })

    /** `POST /actions/v1/quick-notes`. */
    suspend fun createQuickNote(title: String?, body: String, clientId: String): ApiResult<QuickNote> {
        // title is omitted when null, while body and client_id are always sent.
        val payload = buildJsonObject {
            if (title != null) put("title", title)
            put("body", body)
            put("client_id", clientId)
            // The source here is "android", not one of the SOURCE_ constants.
            put("source", "android")
        }
        return send("POST", ACTIONS_PREFIX + "/quick-notes", body = payload, parse = { it.toQuickNote() })
    }

    /** `PATCH /actions/v1/quick-notes/{id}`. */
    suspend fun patchQuickNote(id: Int, patch: JsonObject): ApiResult<QuickNote> =
        send("PATCH", ACTIONS_PREFIX + "/quick-notes/$id", body = patch, parse = { it.toQuickNote() })

    /** `DELETE /actions/v1/quick-notes/{id}`. */
    suspend fun deleteQuickNote(id: Int): ApiResult<QuickNote> =
        send("DELETE", ACTIONS_PREFIX + "/quick-notes/$id", body = null, parse = { it.toQuickNote() })

    /** `POST /actions/v1/quick-notes/{id}/restore`. */
    suspend fun restoreQuickNote(id: Int): ApiResult<QuickNote> =
        send("POST", ACTIONS_PREFIX + "/quick-notes/$id/restore", body = JsonObject(emptyMap()),
            parse = { it.toQuickNote() })

    /**
     * An envelope without a note throws here; interpret catches it and returns Failure with
     * "bad_json" and the response's code.
     */
    private fun String.toQuickNote(): QuickNote =
        alfredJson.decodeFromString<QuickNoteEnvelope>(this).note
            ?: error("no note in the answer")

    // ─── notes ─────────────────────────────────────────────────────────────

    /** `POST /actions/v1/note`; [hint] is sent only when given. */
    suspend fun postNote(
        text: String,
        clientMsgId: String = UUID.randomUUID().toString(),
        source: String = SOURCE_TEXT,
        hint: String? = null,
    ): ApiResult<NoteAck> {
        // text, client_msg_id and source are always present; hint is added only when non-null.
        val body = buildJsonObject {
            put("text", text)
            put("client_msg_id", clientMsgId)
            put("source", source)
            if (hint != null) put("hint", hint)
        }
        return send("POST", ACTIONS_PREFIX + "/note", body = body,
            parse = { alfredJson.decodeFromString<NoteAck>(it) })
    }

    /** `POST /actions/v1/notes/{id}/cancel`. */
    suspend fun cancelNote(id: Int): ApiResult<Note> =
        send("POST", ACTIONS_PREFIX + "/notes/$id/cancel", body = JsonObject(emptyMap()),
            parse = { alfredJson.decodeFromString<NoteEnvelope>(it).note ?: error("cancel returned no note") })

    /** `GET /actions/v1/notes`. */
    suspend fun notes(since: String? = null, limit: Int? = null): ApiResult<NotesResponse> {
        // Only the given parameters appear, e.g. since null and limit 20 give "limit=20", and both
        // null give an empty query.
        val query = listOfNotNull(since?.let { "since=" + URLEncoder.encode(it, "UTF-8") }, limit?.let { "limit=$it" }).joinToString("&")
        // An empty query leaves the path without "?".
        val path = ACTIONS_PREFIX + "/notes" + if (query.isEmpty()) "" else "?$query"
        return get(path, parse = { alfredJson.decodeFromString<NotesResponse>(it) })
    }

    /** `GET /actions/v1/notes/{id}`; `live = false` adds `?live=0`. */
    suspend fun noteDetail(id: Int, live: Boolean = true): ApiResult<NoteDetail> =
        get(ACTIONS_PREFIX + "/notes/$id" + if (live) "" else "?live=0",
            parse = { alfredJson.decodeFromString<NoteDetail>(it) })

    // ─── briefings ─────────────────────────────────────────────────────────

    /** `GET /actions/v1/briefings` — unread only by default. */
    suspend fun briefings(
        since: String? = null,
        unreadOnly: Boolean = true,
        limit: Int? = null,
        etag: String? = null,
    ): ApiResult<BriefingsResponse> {
        val query = buildString {
            // unread is always written, so the query is never empty; that is why "?" is added
            // unconditionally and later pairs start with "&".
            append(if (unreadOnly) "unread=1" else "unread=0")
            if (since != null) append("&since=").append(URLEncoder.encode(since, "UTF-8"))
            // limit is an Int, so it is appended without URL encoding.
            if (limit != null) append("&limit=").append(limit)
        }
        // An etag enables a 304 short-circuit to NotModified.
        return get(ACTIONS_PREFIX + "/briefings?$query", ifNoneMatch = etag,
            parse = { alfredJson.decodeFromString<BriefingsResponse>(it) })
    }

    /** `GET /actions/v1/config`. */
    suspend fun config(): ApiResult<ClientConfig> =
        get(ACTIONS_PREFIX + "/config", parse = { alfredJson.decodeFromString<ClientConfig>(it) })

    /** `POST /actions/v1/briefings/{id}/ack`. */
    suspend fun ackBriefing(id: Int): ApiResult<Briefing> =
        send("POST", ACTIONS_PREFIX + "/briefings/$id/ack", body = JsonObject(emptyMap()),
            parse = { alfredJson.decodeFromString<Briefing>(it) })

    // ─── pairing + push ────────────────────────────────────────────────────

    /** `POST /actions/v1/push/register`. */
    suspend fun registerPush(token: String): ApiResult<PushRegistered> {
        val body = buildJsonObject {
            put("token", token)
            // platform is fixed to "fcm" for every registration.
            put("platform", "fcm")
        }
        return send("POST", ACTIONS_PREFIX + "/push/register", body = body,
            parse = { alfredJson.decodeFromString<PushRegistered>(it) })
    }

    /** `DELETE /actions/v1/push/register`. */
    suspend fun unregisterPush(): ApiResult<PushRegistered> =
        send("DELETE", ACTIONS_PREFIX + "/push/register", body = null,
            parse = { alfredJson.decodeFromString<PushRegistered>(it) })

    /** `POST /actions/v1/pair/claim { code }` — unauthenticated. */
    suspend fun claimPair(code: String): ApiResult<PairClaimed> =
        execute(
            bodyOnFailure = emptySet(),
            parse = { alfredJson.decodeFromString<PairClaimed>(it) },
        ) {
            // Calls execute directly because send always authenticates; authenticated = false
            // keeps the Authorization header off this request.
            request(ACTIONS_PREFIX + "/pair/claim", authenticated = false) {
                val body = buildJsonObject { put("code", code) }
                // The body is encoded with the shared alfredJson settings, just as send does.
                post(alfredJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA))
            }
        }

    // ─── engine ────────────────────────────────────────────────────────────

    internal suspend fun <T> get(
        path: String,
        authenticated: Boolean = true,
        ifNoneMatch: String? = null,
        bodyOnFailure: Set<Int> = emptySet(),
        parse: (String) -> T,
    ): ApiResult<T> = execute(bodyOnFailure, parse) {
        // Defaults to authenticated; only the health checks pass false.
        request(path, authenticated) {
            get()
            // Added after the builder's own headers, and only when the caller holds an ETag.
            if (ifNoneMatch != null) header("If-None-Match", ifNoneMatch)
        }
    }

    /** An authenticated POST/PATCH/DELETE with an optional JSON body (a null body is a bodyless verb — DELETE). */
    internal suspend fun <T> send(
        method: String,
        path: String,
        body: JsonObject?,
        parse: (String) -> T,
    ): ApiResult<T> = execute(emptySet(), parse) {
        // Every send call is authenticated when a token is present.
        request(path, true) {
            // A null body stays null, so method receives no body, which is how the DELETE calls go
            // out.
            val json = body?.let {
                alfredJson.encodeToString(JsonObject.serializer(), it).toRequestBody(JSON_MEDIA)
            }
            // OkHttp requires a body on POST but tolerates its absence on
            // DELETE — both verbs arrive here with a nullable body.
            method(method, json)
        }
    }

    /**
     * Runs inside execute's build lambda, so its exceptions are caught there.
     */
    private fun request(path: String, authenticated: Boolean, build: Request.Builder.() -> Unit): Request {
        // The endpoint supplier is called once per request, so base and token are read together at
        // call time.
        val (baseUrl, token) = endpoint()
        val builder = Request.Builder()
            .url(normalizeBase(baseUrl) + path)
            .header("Accept", "application/json")
        // A null or blank token sends no Authorization header rather than an empty bearer value.
        if (authenticated) token?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        // The caller's block runs after the defaults, so it can add headers or replace Accept.
        build(builder)
        return builder.build()
    }

    private suspend fun <T> execute(
        bodyOnFailure: Set<Int>,
        parse: (String) -> T,
        build: () -> Request,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // Only IllegalArgumentException and IOException are caught; interpret handles parse
        // failures itself.
        try {
            // use closes the response after interpret has read the body.
            client.newCall(build()).execute().use { interpret(it, bodyOnFailure, parse) }
        } catch (e: IllegalArgumentException) {
            // A malformed base URL is rejected before the request leaves.
            ApiResult.Failure(0, BAD_BASE_URL, "the server base URL in Settings is not a URL")
        } catch (e: IOException) {
            // Connection refused/reset, DNS, timeout.
            ApiResult.Offline(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Folds an HTTP response into a typed [ApiResult]. Exposed for tests. */
    @Throws(IOException::class)
    internal fun <T> interpret(
        response: Response,
        bodyOnFailure: Set<Int>,
        parse: (String) -> T,
    ): ApiResult<T> {
        // Read before the 304 check so NotModified still carries the server's ETag.
        val etag = response.header("ETag")
        // A 304 returns before the body is read, so parse is never called for it.
        if (response.code == 304) return ApiResult.NotModified(etag)
        // The body can be consumed only once; a missing body becomes an empty string.
        val text = response.body?.string().orEmpty()
        // A non-2xx code listed in bodyOnFailure is parsed as a success, e.g. a 503 health answer.
        val reported = response.isSuccessful || response.code in bodyOnFailure
        return if (!reported) {
            // Both decodes are wrapped so that a non-JSON error page still yields a Failure.
            val apiError = runCatching { alfredJson.decodeFromString<ApiError>(text) }.getOrNull()
            // The raw object is kept as body for callers that need fields ApiError lacks.
            val errorBody = runCatching { alfredJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
            // detail falls back to the first 200 characters of the raw text when no ApiError
            // decodes.
            ApiResult.Failure(
                code = response.code,
                error = apiError?.error,
                detail = apiError?.detail ?: text.take(200),
                body = errorBody,
            )
        } else {
            try {
                // The ETag is passed along with the parsed value for a later conditional request.
                ApiResult.Ok(parse(text), etag)
            } catch (e: Exception) {
                // Any exception thrown by parse, including error calls in the parse lambdas,
                // becomes Failure with "bad_json" and the HTTP code.
                ApiResult.Failure(response.code, "bad_json", e.message)
            }
        }
    }

    companion object {
        const val TODO_PREFIX = "/todo/v1"
        const val ACTIONS_PREFIX = "/actions/v1"
        const val SOURCE_TEXT = "android-text"
        const val SOURCE_VOICE = "android-voice"
        /**
         * Used as the error value of the Failure that execute returns with code 0 when the base
         * URL is rejected.
         */
        const val BAD_BASE_URL = "bad_base_url"

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * Status codes whose body is parsed as a normal answer for the health endpoints.
         */
        private val HEALTH_BODY_CODES = setOf(503)

        /**
         * Trims whitespace and trailing slashes, rejects a base carrying a
         * query string or a fragment by throwing `IllegalArgumentException`.
         */
        fun normalizeBase(raw: String): String {
            // e.g. " X/ " (spaces plus one trailing slash) becomes "X", so appending a path that
            // starts with "/" gives exactly one slash.
            val base = raw.trim().trimEnd('/')
            // The path is concatenated onto the base, so a query or fragment there would swallow
            // the path.
            require('?' !in base && '#' !in base) {
                "the server base URL has a query or a fragment"
            }
            return base
        }

        /** Connect 10 s, read 20 s, call 30 s. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
