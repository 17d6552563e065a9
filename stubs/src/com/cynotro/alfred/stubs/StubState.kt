/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app: the stand-in's in-memory state.
 * It is seeded from stubs/seed.json at start and then changed only by the calls. Tests lock it with
 * synchronized(server.state) to arrange or inspect it.
 */
package com.cynotro.alfred.stubs

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A paired device; [token] is its bearer token. */
class StubDevice(
    val id: Int, var label: String, val token: String, var admin: Boolean, var callerId: Int,
    val createdAt: String, var lastSeenAt: String? = null, var revokedAt: String? = null,
) {
    var pushToken: String? = null
}

/** One way to reach a caller; [externalId] is the phone number for the `phone` channel. */
class StubIdentity(val id: Int, val channel: String, val externalId: String, val createdAt: String)

/** A person the server knows. */
class StubCaller(
    val id: Int, var name: String, val isOwner: Boolean, var notes: String?, val createdAt: String,
    var toolsPreset: String?,
) {
    val identities = mutableListOf<StubIdentity>()
}

/** A call that reached the voice line from the number [from]. */
class StubCall(val id: Int, val from: String, val startedAt: String, val durationS: Int?, val disposition: String?)

class StubTodo(val id: Int, val clientId: String?, val source: String?, val createdAt: String) {
    var title: String? = null
    var rawText: String? = null
    var status = "open"
    var priority: String? = null
    var party: String? = null
    var category: String? = null
    var tags: List<String> = emptyList()
    var dueAt: String? = null
    var snoozedUntil: String? = null
    var estMinutes: Int? = null
    var needsReview = false
    var updatedAt = createdAt
    var completedAt: String? = null
}

/** A comment on a todo; a `question` is open until [answeredAt]. [channel] is where a question's answer is relayed. */
class StubComment(
    val id: Int, val todoId: Int, val kind: String, val body: String, val author: String,
    val authorIsOwner: Boolean, val replyTo: Int?, val createdAt: String,
    val clientId: String? = null, val channel: String? = null,
) {
    var answeredAt: String? = null
}

/** A voice (or text) note in the inbox; [holdUntil] is the end of its cancel window. */
class StubNote(
    val id: Int, val text: String, val clientMsgId: String, val source: String?, val hint: String?,
    val intent: String, val createdAt: String, val holdUntil: String?,
) {
    var status = "received"
    var ack: String? = null
    var target: JsonObject? = null
    var updatedAt = createdAt
    var settledAt: String? = null
    val events = mutableListOf<JsonObject>()
}

class StubQuickNote(val id: Int, val clientId: String?, val source: String?, val createdAt: String) {
    var title: String? = null
    var body = ""
    var pinned = false
    var updatedAt = createdAt
    var deletedAt: String? = null
}

/** [url], when set, is a path on the server's T3 origin (config's t3_url); it is sent as a whole link. */
class StubBriefing(
    val id: Int, val content: String, val project: String?, val kind: String, val todoId: Int?,
    val createdAt: String,
) {
    var deliveredAt: String? = null
    var deliveredVia: String? = null
    var url: String? = null
}

/** Everything the stand-in knows. All access goes through synchronized(this). */
class StubState {
    /** The base URL the server answers on, set at start; config points origin and t3_url here. */
    var baseUrl = ""

    /** The server's clock; a test may move it instead of waiting. */
    var clock: () -> Instant = Instant::now

    var ownerName = "Owner"
    var assistantName = "Alfred"
    var timezone = "UTC"
    var voiceNumber: String? = null
    var voiceNumberDisplay: String? = null

    /** Health: a false here shows in `failing` and turns the health answer into a 503. */
    var db = true
    var t3 = true

    /** The current one-time pairing code; a successful claim replaces it. */
    var pairCode = newPairCode()
    /** Misses since the last lock; at [maxPairMisses] the claim is locked for [pairLockSeconds]. */
    var pairMisses = 0
    var maxPairMisses = 5
    var pairLockSeconds = 300L
    var pairLockedUntil: Instant? = null
    /** Told each new pairing code (the command line prints it). */
    var announce: (String) -> Unit = {}
    /** Whether a newly paired device is an admin. */
    var pairAdmin = true

    /** How long a new note is held (cancellable) before it settles; 0 settles at once. */
    var holdMs = 8_000L

    var adminFeatures = mutableListOf<String>()
    val devices = mutableListOf<StubDevice>()
    val callers = mutableListOf<StubCaller>()
    val calls = mutableListOf<StubCall>()
    val todos = mutableListOf<StubTodo>()
    val comments = mutableListOf<StubComment>()
    val notes = mutableListOf<StubNote>()
    val quickNotes = mutableListOf<StubQuickNote>()
    val briefings = mutableListOf<StubBriefing>()
    val tools = mutableListOf<JsonObject>()
    val presets = mutableListOf<JsonObject>()
    var defaultPreset = "ask"

    /** Admin settings by key; a value's JSON type is the type the setting takes. */
    val settings = linkedMapOf<String, JsonPrimitive>()
    val settingsMeta = linkedMapOf<String, JsonObject>()
    var settingOptions = JsonObject(emptyMap())
    var settingLimits = JsonObject(emptyMap())
    var settingTiming = JsonObject(emptyMap())

    /** The update manifest served as /downloads/latest.json, read from the downloads folder. */
    var manifest = linkedMapOf<String, JsonElement>()
    /** The folder the APK named by the manifest is served from. */
    var downloadsDir = File("stubs/downloads")

    private var lastStamp = Instant.EPOCH

    fun now(): Instant = clock()

    /** A fresh timestamp, strictly later than the last one given out, so if_updated_at guards always tell edits apart. */
    fun stamp(): String {
        var t = now().truncatedTo(ChronoUnit.MILLIS)
        if (!t.isAfter(lastStamp)) t = lastStamp.plusMillis(1)
        lastStamp = t
        return stampOf(t)
    }

    fun device(token: String?): StubDevice? = devices.firstOrNull { it.token == token && it.revokedAt == null }

    fun caller(id: Int): StubCaller? = callers.firstOrNull { it.id == id }

    /** The caller owning a phone number, if any. */
    fun callerOfNumber(number: String): StubCaller? =
        callers.firstOrNull { c -> c.identities.any { it.channel == "phone" && it.externalId == number } }

    fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun newPairCode(): String = (1..8).map { PAIR_ALPHABET[random.nextInt(PAIR_ALPHABET.length)] }.joinToString("")

    fun nextIdentityId(): Int = (callers.flatMap { it.identities }.maxOfOrNull { it.id } ?: 0) + 1

    companion object {
        const val PAIR_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        private val random = SecureRandom()

        /** Reads the seed file and the downloads folder's latest.json into a fresh state. */
        fun load(seed: File, downloads: File): StubState = StubState().apply {
            val s = Json.parseToJsonElement(seed.readText()) as JsonObject
            downloadsDir = downloads
            (Json.parseToJsonElement(File(downloads, "latest.json").readText()) as JsonObject).forEach { (k, v) -> manifest[k] = v }
            val start = now()
            fun ago(o: JsonObject, key: String = "ago"): String =
                stampOf(start.minus(durationOf(o.str(key) ?: "0s")).truncatedTo(ChronoUnit.MILLIS))
            val owner = s["owner"] as JsonObject
            ownerName = owner.str("name") ?: ownerName
            assistantName = owner.str("assistant") ?: assistantName
            timezone = owner.str("timezone") ?: timezone
            voiceNumber = owner.str("voice_number")
            voiceNumberDisplay = owner.str("voice_number_display")
            adminFeatures += s.strings("admin_features").orEmpty()
            for (c in s.objects("callers")) {
                val caller = StubCaller(callers.size + 1, c.str("name")!!, c.bool("owner") == true, c.str("notes"), ago(c), c.str("preset"))
                callers += caller
                for (p in c.strings("phones").orEmpty()) caller.identities += StubIdentity(nextIdentityId(), "phone", p, caller.createdAt)
            }
            for (d in s.objects("devices")) {
                devices += StubDevice(devices.size + 1, d.str("label")!!, d.str("token")!!, d.bool("admin") == true,
                    d.int("caller") ?: 1, ago(d), lastSeenAt = ago(d, "seen"),
                    revokedAt = d.str("revoked")?.let { ago(d, "revoked") })
            }
            for (c in s.objects("calls")) {
                calls += StubCall(calls.size + 1, c.str("from")!!, ago(c), c.int("duration_s"), c.str("disposition"))
            }
            for (t in s.objects("todos")) {
                val todo = StubTodo(todos.size + 1, null, t.str("source") ?: "seed", ago(t))
                todo.title = t.str("title")
                todo.rawText = t.str("text")
                todo.status = t.str("status") ?: "open"
                todo.priority = t.str("priority")
                todo.party = t.str("interested_party")
                todo.category = t.str("category")
                todo.tags = t.strings("tags").orEmpty()
                todo.dueAt = t.str("due_in")?.let { stampOf(start.plus(durationOf(it)).truncatedTo(ChronoUnit.MILLIS)) }
                todo.estMinutes = t.int("est_minutes")
                todo.needsReview = t.bool("needs_review") == true
                if (todo.status == "done") todo.completedAt = ago(t, "completed")
                todo.updatedAt = todo.completedAt ?: todo.createdAt
                todos += todo
                for (c in t.objects("comments")) {
                    comments += StubComment(comments.size + 1, todo.id, c.str("kind") ?: "comment", c.str("body")!!,
                        c.str("author") ?: ownerName, c.bool("owner") == true, null, ago(c), channel = c.str("channel"))
                }
            }
            for (q in s.objects("quick_notes")) {
                quickNotes += StubQuickNote(quickNotes.size + 1, null, "seed", ago(q)).apply {
                    title = q.str("title")
                    body = q.str("body").orEmpty()
                    pinned = q.bool("pinned") == true
                }
            }
            for (b in s.objects("briefings")) {
                briefings += StubBriefing(briefings.size + 1, b.str("content")!!, b.str("project"),
                    b.str("kind") ?: "briefing", b.int("todo_id"), ago(b)).apply {
                    url = b.str("url")
                    if (b.str("delivered") != null) {
                        deliveredAt = ago(b, "delivered")
                        deliveredVia = b.str("delivered_via")
                    }
                }
            }
            tools += s.objects("tools")
            presets += s.objects("presets")
            defaultPreset = s.str("default_preset") ?: defaultPreset
            val admin = s["settings"] as JsonObject
            (admin["values"] as JsonObject).forEach { (k, v) -> settings[k] = v as JsonPrimitive }
            settingOptions = admin["options"] as? JsonObject ?: settingOptions
            settingLimits = admin["limits"] as? JsonObject ?: settingLimits
            settingTiming = admin["effective"] as? JsonObject ?: settingTiming
        }
    }
}
