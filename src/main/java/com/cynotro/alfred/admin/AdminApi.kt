package com.cynotro.alfred.admin

import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.alfredJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

const val ADMIN_PREFIX = "/actions/v1/admin"

/**
 * Looks up the serializer through alfredJson's serializers module so any contextual serializers
 * registered there apply to the reified type.
 */
private inline fun <reified T> String.decode(): T =
    alfredJson.decodeFromString(alfredJson.serializersModule.serializer<T>(), this)

/** GET /admin/me */
suspend fun AlfredApi.adminMe(): ApiResult<AdminMe> = get("$ADMIN_PREFIX/me") { it.decode() }

/** POST /admin/callers — create a caller. */
suspend fun AlfredApi.adminCreateCaller(body: JsonObject): ApiResult<AdminCallerDetail> =
    send("POST", "$ADMIN_PREFIX/callers", body) { s -> s.decode<AdminCallerEnvelope>().caller }

/** POST /admin/callers/{id}/identities — attach a phone identity taken from a call. */
suspend fun AlfredApi.adminAddIdentityFromCall(
    callerId: Int, fromCallId: Int, confirm: String? = null,
): ApiResult<AdminCallerDetail> {
    val body = buildJsonObject {
        // The channel is always "phone" here; the number itself comes from the referenced call.
        put("channel", "phone")
        put("from_call_id", fromCallId)
        confirm(confirm)
    }
    // The response wraps the caller in an envelope, and only the caller is returned.
    return send("POST", "$ADMIN_PREFIX/callers/$callerId/identities", body) { s ->
        s.decode<AdminCallerEnvelope>().caller
    }
}

/** GET /admin/tools */
suspend fun AlfredApi.adminTools(): ApiResult<AdminToolsResponse> =
    get("$ADMIN_PREFIX/tools") { it.decode() }

/** GET /admin/devices */
suspend fun AlfredApi.adminDevices(): ApiResult<AdminDevicesResponse> =
    get("$ADMIN_PREFIX/devices") { it.decode() }

/** POST /admin/devices/{id}/revoke — revoke a device. */
suspend fun AlfredApi.adminRevokeDevice(id: Int, confirm: String? = null): ApiResult<AdminDeviceRevokedResponse> =
    send("POST", "$ADMIN_PREFIX/devices/$id/revoke", buildJsonObject { confirm(confirm) }) { s ->
        s.decode<AdminDeviceRevokedResponse>()
    }

/** GET /admin/settings */
suspend fun AlfredApi.adminSettings(): ApiResult<AdminSettingsResponse> =
    get("$ADMIN_PREFIX/settings") { it.decode() }

/** PATCH /admin/settings — apply value overrides. */
suspend fun AlfredApi.adminPatchSettings(changes: JsonObject): ApiResult<AdminSettingsResponse> =
    send("PATCH", "$ADMIN_PREFIX/settings", buildJsonObject { put("settings", changes) }) { s -> s.decode() }

/** GET /admin/calls — recent call history (`?unknown=1` limits it to unknown calls). */
suspend fun AlfredApi.adminCalls(limit: Int = 5, unknownOnly: Boolean = false): ApiResult<CallsResponse> {
    // "limit" is always present, and "unknown=1" is added only when asked, e.g. limit=5&unknown=1
    // or just limit=5. Both values are integers, so no URL encoding is needed.
    val query = buildList {
        add("limit=$limit")
        if (unknownOnly) add("unknown=1")
    }.joinToString("&")
    return get("$ADMIN_PREFIX/calls?$query") { it.decode() }
}

/** GET /admin/home */
suspend fun AlfredApi.adminHome(): ApiResult<HomeResponse> = get("$ADMIN_PREFIX/home") { it.decode() }

/** Adds the "confirm" phrase to the body only when one is given. */
private fun JsonObjectBuilder.confirm(phrase: String?) {
    // A null phrase leaves the "confirm" key out of the body entirely rather than sending JSON
    // null; an empty string is still sent.
    if (phrase != null) {
        put("confirm", phrase)
    }
}
