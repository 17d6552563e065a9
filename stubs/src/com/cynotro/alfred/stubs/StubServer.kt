/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app. It answers the calls the app
 * makes (net/AlfredApi.kt, admin/AdminApi.kt, update/UpdateChecker.kt) and no others, from its own
 * in-memory state, on 127.0.0.1 only. Tests start it in-process: `StubServer(port = 0).start()`.
 */
package com.cynotro.alfred.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One request, as the handlers see it; [device] is the caller's device once the bearer token is known. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val ifNoneMatch: String?,
    val device: StubDevice?,
)

/** One answer: a JSON body, or raw bytes for a download; a 304 has neither. */
class StubReply(
    val status: Int,
    val json: JsonElement? = null,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
    val etag: String? = null,
)

internal fun ok(json: JsonElement, status: Int = 200) = StubReply(status, json)

/** The server's error shape: `{ok:false, error, detail, ...extra}`. */
internal fun fail(status: Int, error: String, detail: String, vararg extra: Pair<String, Any?>) =
    StubReply(status, obj("ok" to false, "error" to error, "detail" to detail, *extra))

internal fun notFound(what: String = "That") = fail(404, "not_found", "$what was not found.")

/**
 * A list answer with an ETag taken from [content] (the part that changes with the data, not the
 * clock): a matching If-None-Match gets a 304 with no body.
 */
internal fun tagged(req: StubRequest, content: JsonElement, answer: () -> JsonElement): StubReply {
    val digest = MessageDigest.getInstance("SHA-256").digest((req.path + req.query + content).toByteArray())
    val etag = "\"" + digest.take(12).joinToString("") { "%02x".format(it) } + "\""
    val asked = req.ifNoneMatch?.split(',')?.map { it.trim().removePrefix("W/") }.orEmpty()
    return if (etag in asked) StubReply(304, etag = etag) else StubReply(200, answer(), etag = etag)
}

/** Who may call a route. */
internal enum class Access { OPEN, DEVICE, ADMIN }

internal class StubRoute(
    val method: String,
    pattern: String,
    val access: Access,
    val handle: StubState.(StubRequest, List<String>) -> StubReply,
) {
    /** `{id}` matches a number (an Int), `{name}` a plain file name. */
    val regex = Regex(pattern.replace("{id}", "(\\d{1,9})").replace("{name}", "([A-Za-z0-9._-]+)"))
}

/**
 * The stand-in server. [start] binds 127.0.0.1:[port] (0 = a free port); [baseUrl] and [pairCode]
 * are then what the app pairs with. [log] gets a line for each new pairing code.
 */
class StubServer(
    private val port: Int = 0,
    seed: File = stubsFile("seed.json"),
    downloads: File = stubsFile("downloads"),
    private val log: (String) -> Unit = {},
) {
    /** The in-memory model; lock it with synchronized(state) to arrange or inspect it. */
    val state: StubState = StubState.load(seed, downloads).also { it.announce = log }

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = todoRoutes() + actionRoutes() + adminRoutes() + downloadRoutes()

    /** `http://127.0.0.1:PORT`, once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:" + checkNotNull(http) { "the stand-in server is not started" }.address.port

    /** The current one-time pairing code (a fresh one after each successful claim). */
    val pairCode: String get() = synchronized(state) { state.pairCode }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "alfred-stub").apply { isDaemon = true } }
        server.executor = threads
        server.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        http = server
        pool = threads
        synchronized(state) { state.baseUrl = baseUrl }
        server.start()
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            answer(exchange)
        } catch (e: Exception) {
            fail(500, "stub_error", e.toString())
        }
        val headers = exchange.responseHeaders
        reply.etag?.let { headers.set("ETag", it) }
        if (reply.status == 304) {
            exchange.sendResponseHeaders(304, -1)
            return
        }
        val bytes = reply.bytes ?: reply.json.toString().toByteArray()
        headers.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange): StubReply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        if (matches.isEmpty()) return notFound("The route $path")
        val (route, params) = matches.firstOrNull { it.first.method == method }
            ?: return fail(405, "method_not_allowed", "$method is not allowed on $path.")
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: return fail(400, "bad_json", "The body is not a JSON object.")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        synchronized(state) {
            state.settleDue()
            val device = if (route.access == Access.OPEN) null else {
                state.device(token) ?: return fail(401, "unauthorized", "Unknown or revoked token — pair again.")
            }
            if (device != null) {
                device.lastSeenAt = state.stamp()
                if (route.access == Access.ADMIN && !device.admin) {
                    return fail(403, "not_admin", "This device is not an admin.", "client_id" to device.id)
                }
            }
            val req = StubRequest(method, path, query, body, exchange.requestHeaders.getFirst("If-None-Match"), device)
            return route.handle(state, req, params)
        }
    }

    companion object {
        /** The bearer token of the seeded owner device (an admin), as in stubs/seed.json. */
        const val OWNER_TOKEN = "stub-owner-token-0001"
    }
}

/**
 * A file under stubs/: from the working directory (the project root, as Maven runs), else found
 * from where this class was loaded (target/test-classes sits two levels under the root).
 */
fun stubsFile(name: String): File {
    val here = File("stubs", name)
    if (here.exists()) return here
    val classes = runCatching { File(StubServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
    generateSequence(classes) { it.parentFile }.map { File(it, "stubs/$name") }.firstOrNull { it.exists() }
        ?.let { return it }
    return here
}

/** Starts the stand-in (`--port N`, default 8765), prints how to pair with it, and serves until killed. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toInt() } ?: 8765
    val server = StubServer(port, log = ::println).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Alfred stand-in server (stubs/) on ${server.baseUrl}")
    println("Pairing code: ${server.pairCode}")
    println("Pair the app: alfred://pair?base=${server.baseUrl}&code=${server.pairCode}")
    println("Owner token:  ${StubServer.OWNER_TOKEN}")
    CountDownLatch(1).await()
}
