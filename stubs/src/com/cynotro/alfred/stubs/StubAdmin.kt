/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app: the /actions/v1/admin routes of
 * the stand-in server (me, home, tools, devices, settings, calls, callers). See StubServer.kt.
 */
package com.cynotro.alfred.stubs

import java.time.Duration
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

private const val ADMIN = "/actions/v1/admin"

/** Revocation takes effect at once on every surface of the stand-in. */
private val AT_ONCE = obj("admin" to "at once", "actions" to "at once", "todo" to "at once")

private fun StubState.deviceJson(d: StubDevice, me: StubDevice): JsonObject = obj(
    "id" to d.id,
    "label" to d.label,
    "status" to when {
        d.revokedAt != null -> "revoked"
        instantOf(d.lastSeenAt)?.isBefore(now().minus(Duration.ofDays(14))) == true -> "idle"
        else -> "active"
    },
    "is_admin" to d.admin,
    "is_this_device" to (d.id == me.id),
    "caller_id" to d.callerId,
    "caller_name" to caller(d.callerId)?.name,
    "created_at" to d.createdAt,
    "last_seen_at" to d.lastSeenAt,
    "revoked_at" to d.revokedAt,
    "push" to (d.pushToken != null),
)

private fun digitsTail(number: String) = number.filter(Char::isDigit).takeLast(7)

/** A known caller whose number ends like [number] (a different area or country code). */
private fun StubState.nearMatch(number: String): StubCaller? = callers.firstOrNull { c ->
    c.identities.any { it.channel == "phone" && digitsTail(it.externalId) == digitsTail(number) }
}

private fun StubState.callJson(c: StubCall): JsonObject {
    val who = callerOfNumber(c.from)
    val near = if (who == null) nearMatch(c.from) else null
    return obj(
        "id" to c.id,
        "started_at" to c.startedAt,
        "ended_at" to c.durationS?.let { stampOf(instantOf(c.startedAt)!!.plusSeconds(it.toLong())) },
        "duration_s" to c.durationS,
        "known" to (who != null),
        "caller" to who?.let { obj("id" to it.id, "display_name" to it.name) },
        "ani_display" to c.from,
        "can_add" to (who == null),
        "disposition" to c.disposition,
        "hint" to near?.let {
            obj("kind" to "near_match", "caller_id" to it.id, "display_name" to it.name,
                "detail" to "Maybe ${it.name}? The number ends the same as theirs.")
        },
    )
}

private fun StubState.callerJson(c: StubCaller, me: StubDevice): JsonObject {
    val preset = presets.firstOrNull { it.str("key") == (c.toolsPreset ?: defaultPreset) }
    return obj(
        "id" to c.id,
        "display_name" to c.name,
        "is_owner" to c.isOwner,
        "disabled" to false,
        "notes" to c.notes,
        "created_at" to c.createdAt,
        "identities" to c.identities.map {
            obj("id" to it.id, "channel" to it.channel, "external_id" to it.externalId, "display" to it.externalId,
                "created_at" to it.createdAt, "sms_enabled" to false)
        },
        "grants" to emptyList<Any>(),
        "grants_mode" to "none",
        "tools_mode" to if (c.isOwner) "all" else "preset",
        "allowed_tools" to if (c.isOwner) null else preset?.strings("tools"),
        "tools_preset" to if (c.isOwner) null else preset?.str("key"),
        "devices" to devices.filter { it.callerId == c.id }.map { deviceJson(it, me) },
        "recent_calls" to calls.filter { callerOfNumber(it.from) == c }.sortedByDescending { it.startedAt }.take(5).map {
            obj("id" to it.id, "started_at" to it.startedAt, "duration_s" to it.durationS, "disposition" to it.disposition)
        },
        "warnings" to emptyList<Any>(),
    )
}

private fun StubState.settingsJson(): JsonObject = obj(
    "ok" to true, "settings" to JsonObject(settings), "meta" to JsonObject(settingsMeta),
    "options" to settingOptions, "limits" to settingLimits, "effective" to settingTiming,
)

/** Home, computed from the state: the system strip, banners for what is switched off or down, the cards. */
private fun StubState.homeJson(): JsonObject {
    val weekAgo = stampOf(now().minus(Duration.ofDays(7)))
    val unknown = calls.count { callerOfNumber(it.from) == null && it.startedAt > weekAgo }
    val live = devices.filter { it.revokedAt == null }
    fun on(key: String) = settings[key]?.booleanOrNull == true
    val strip = listOf(
        obj("key" to "db", "label" to "Database", "level" to if (db) "ok" else "bad", "note" to if (db) "Answering" else "Not answering"),
        obj("key" to "t3", "label" to "T3", "level" to if (t3) "ok" else "warn", "note" to if (t3) "Reachable" else "Unreachable"),
        obj("key" to "voice", "label" to "Voice line", "level" to if (voiceNumber != null) "ok" else "unknown",
            "note" to (voiceNumberDisplay ?: voiceNumber ?: "No number")),
    )
    val banners = listOfNotNull(
        obj("key" to "db_down", "tone" to "bad", "text" to "The database is not answering.",
            "action" to obj("label" to "Status", "go" to "system")).takeIf { !db },
        obj("key" to "guests_off", "tone" to "warn", "text" to "Guests can't use $assistantName right now.",
            "action" to obj("label" to "Turn on", "enable" to "guests_enabled")).takeIf { !on("guests_enabled") },
        obj("key" to "voice_tools_off", "tone" to "warn", "text" to "Voice tools are off.",
            "action" to obj("label" to "Turn on", "enable" to "voice_tools_enabled")).takeIf { !on("voice_tools_enabled") },
    )
    val policy = if (settings["unknown_caller_policy"]?.content == "reject") "don't answer" else "take a message"
    val cards = listOf(
        obj("key" to "strangers", "title" to "Unknown callers",
            "line" to if (unknown == 0) "No unknown calls this week" else "$unknown unknown ${if (unknown == 1) "call" else "calls"} this week",
            "alert" to (unknown > 0)),
        obj("key" to "devices", "title" to "Devices", "line" to "${live.size} devices · ${live.count { it.admin }} admins"),
        obj("key" to "switches", "title" to "Switches", "line" to "Unknown callers: $policy"),
        obj("key" to "callers", "title" to "People", "line" to "${callers.size} people"),
    )
    return obj("ok" to true, "strip" to strip, "banners" to banners, "cards" to cards)
}

/** Null when the body carries the [phrase]; else the 409 that asks for it, with the dialog to show. */
private fun confirmed(req: StubRequest, phrase: String, title: String, body: String, button: String): StubReply? =
    if (req.body.str("confirm") == phrase) null
    else fail(409, "confirm_required", body, "expected_confirm" to phrase,
        "dialog" to obj("title" to title, "body" to body, "button" to button, "danger" to true))

private fun invalid(detail: String, fields: Map<String, String>) = fail(422, "invalid", detail, "fields" to fields)

/** The field errors of a settings change: unknown key, wrong type, a value outside its options or limits. */
private fun StubState.settingErrors(changes: JsonObject): Map<String, String> {
    fun kind(p: JsonPrimitive) = if (p.isString) "text" else if (p.booleanOrNull != null) "on/off" else "number"
    val errors = linkedMapOf<String, String>()
    for ((key, value) in changes) {
        val was = settings[key]
        val p = value as? JsonPrimitive
        val options = settingOptions.strings(key)
        val range = settingLimits[key] as? JsonObject
        errors[key] = when {
            was == null -> "Unknown setting."
            p == null || p is JsonNull || kind(p) != kind(was) -> "Expected ${kind(was)}."
            options != null && p.content !in options -> "One of: ${options.joinToString()}."
            range != null && p.intOrNull?.let { it in (range.int("min") ?: 0)..(range.int("max") ?: 0) } != true ->
                "Between ${range.int("min")} and ${range.int("max")}."
            else -> continue
        }
    }
    return errors
}

internal fun adminRoutes(): List<StubRoute> = listOf(
    StubRoute("GET", "$ADMIN/me", Access.ADMIN) { req, _ ->
        val d = req.device!!
        val c = caller(d.callerId)
        ok(obj("ok" to true, "admin" to true, "api_version" to 1, "client" to obj("id" to d.id, "label" to d.label),
            "caller" to obj("id" to d.callerId, "display_name" to c?.name, "is_owner" to (c?.isOwner == true)),
            "features" to adminFeatures, "server_time" to stamp()))
    },

    StubRoute("GET", "$ADMIN/home", Access.ADMIN) { _, _ -> ok(homeJson()) },

    StubRoute("GET", "$ADMIN/tools", Access.ADMIN) { _, _ ->
        ok(obj("ok" to true, "tools" to tools, "presets" to presets, "default_preset" to defaultPreset))
    },

    StubRoute("GET", "$ADMIN/devices", Access.ADMIN) { req, _ ->
        val me = req.device!!
        ok(obj("ok" to true, "count" to devices.size, "this_client_id" to me.id,
            "admin_count" to devices.count { it.admin && it.revokedAt == null }, "devices" to devices.map { deviceJson(it, me) }))
    },

    StubRoute("POST", "$ADMIN/devices/{id}/revoke", Access.ADMIN) { req, p ->
        val me = req.device!!
        val d = devices.firstOrNull { it.id == p[0].toInt() } ?: return@StubRoute notFound("The device")
        if (d.revokedAt != null) {
            return@StubRoute ok(obj("ok" to true, "device" to deviceJson(d, me), "changed" to false,
                "summary" to "${d.label} was already revoked.", "effective" to AT_ONCE))
        }
        if (d.admin && d != me) {
            confirmed(req, "REVOKE", "Revoke an admin device?",
                "${d.label} is an admin device. It loses access at once and has to be paired again.", "Revoke")
                ?.let { return@StubRoute it }
        }
        d.revokedAt = stamp()
        d.pushToken = null
        ok(obj("ok" to true, "device" to deviceJson(d, me), "changed" to true, "summary" to "Revoked ${d.label}.",
            "effective" to AT_ONCE))
    },

    StubRoute("GET", "$ADMIN/settings", Access.ADMIN) { _, _ -> ok(settingsJson()) },

    StubRoute("PATCH", "$ADMIN/settings", Access.ADMIN) { req, _ ->
        val changes = req.body["settings"] as? JsonObject
            ?: return@StubRoute invalid("Send the changes under settings.", mapOf("settings" to "required"))
        val errors = settingErrors(changes)
        if (errors.isNotEmpty()) return@StubRoute invalid("Check the highlighted settings.", errors)
        val now = stamp()
        for ((key, value) in changes) {
            settings[key] = value as JsonPrimitive
            settingsMeta[key] = obj("updated_at" to now, "updated_by" to req.device!!.label)
        }
        ok(settingsJson())
    },

    StubRoute("GET", "$ADMIN/calls", Access.ADMIN) { req, _ ->
        val limit = req.query["limit"]?.toIntOrNull() ?: 20
        val rows = calls.filter { req.query["unknown"] != "1" || callerOfNumber(it.from) == null }
            .sortedByDescending { it.startedAt }
        val page = rows.take(limit)
        ok(obj("ok" to true, "count" to page.size, "next_before_id" to page.lastOrNull()?.id?.takeIf { rows.size > limit },
            "calls" to page.map { callJson(it) }))
    },

    StubRoute("POST", "$ADMIN/callers", Access.ADMIN) { req, _ ->
        val b = req.body
        val name = b.str("display_name")?.trim().orEmpty()
        val callId = b.int("from_call_id")
        val call = callId?.let { id -> calls.firstOrNull { it.id == id } }
        val preset = b.str("preset")
        val errors = listOfNotNull(
            ("display_name" to "Enter a name.").takeIf { name.isEmpty() },
            ("from_call_id" to "No such call.").takeIf { callId != null && call == null },
            ("preset" to "Unknown preset.").takeIf { preset != null && presets.none { it.str("key") == preset } },
        ).toMap()
        if (errors.isNotEmpty()) return@StubRoute invalid("Check the highlighted fields.", errors)
        call?.let { callerOfNumber(it.from) }?.let {
            return@StubRoute fail(409, "already_known", "${call.from} already belongs to ${it.name}.")
        }
        val now = stamp()
        val c = StubCaller((callers.maxOfOrNull { it.id } ?: 0) + 1, name, false, b.str("notes")?.trim()?.ifEmpty { null }, now, preset)
        call?.let { c.identities += StubIdentity(nextIdentityId(), "phone", it.from, now) }
        callers += c
        ok(obj("ok" to true, "caller" to callerJson(c, req.device!!)), 201)
    },

    StubRoute("POST", "$ADMIN/callers/{id}/identities", Access.ADMIN) { req, p ->
        val c = caller(p[0].toInt()) ?: return@StubRoute notFound("The person")
        val b = req.body
        if (b.str("channel") != "phone") return@StubRoute invalid("Only phone numbers can be added here.", mapOf("channel" to "Use phone."))
        val call = calls.firstOrNull { it.id == b.int("from_call_id") }
            ?: return@StubRoute invalid("That call is not known.", mapOf("from_call_id" to "No such call."))
        val owner = callerOfNumber(call.from)
        if (owner == c) return@StubRoute ok(obj("ok" to true, "caller" to callerJson(c, req.device!!)))
        val phones = c.identities.filter { it.channel == "phone" }.map { it.externalId }
        // Moving a number from someone else, or giving a person a second number, is asked about first.
        val ask = when {
            owner != null -> confirmed(req, "MOVE", "Move this number?",
                "${call.from} belongs to ${owner.name}. Move it to ${c.name}?", "Move")
            phones.isNotEmpty() -> confirmed(req, "ADD", "Add another number?",
                "${c.name} already has ${phones.joinToString()}. Add ${call.from} as another number?", "Add")
            else -> null
        }
        if (ask != null) return@StubRoute ask
        owner?.identities?.removeIf { it.channel == "phone" && it.externalId == call.from }
        c.identities += StubIdentity(nextIdentityId(), "phone", call.from, stamp())
        ok(obj("ok" to true, "caller" to callerJson(c, req.device!!)))
    },
)
