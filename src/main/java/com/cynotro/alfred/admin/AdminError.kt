/*
 * Turns a failed or offline ApiResult into an AdminError whose kind comes from the HTTP status and
 * whose message prefers the server's detail text. The raw failure body is kept so the getters can
 * read optional keys when asked. Each getter yields null or empty when its key is absent or has
 * the wrong JSON shape.
 */
package com.cynotro.alfred.admin

import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.alfredJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Classify an [ApiResult] into something the UI can act on. The kind drives the wording.
 */
data class AdminError(
    val kind: Kind,
    val message: String,
    val code: Int = 0,
    val error: String? = null,
    val body: JsonObject? = null,
) {
    enum class Kind {
        OFFLINE, UNAUTHORIZED, NOT_ADMIN, NOT_FOUND, RATE_LIMITED, CONFLICT, INVALID, OTHER
    }

    val expectedConfirm: String? get() = (body?.get("expected_confirm") as? JsonPrimitive)?.contentOrNull
    val retryAfterS: Int? get() = (body?.get("retry_after_s") as? JsonPrimitive)?.intOrNull
    val clientId: Int? get() = (body?.get("client_id") as? JsonPrimitive)?.intOrNull
    val reason: String? get() = (body?.get("reason") as? JsonPrimitive)?.contentOrNull
    /**
     * runCatching swallows decoding errors, so a malformed dialog object reads as null instead of
     * throwing.
     */
    val dialog: ConfirmDialogWire? get() = (body?.get("dialog") as? JsonObject)?.let { runCatching { alfredJson.decodeFromJsonElement(ConfirmDialogWire.serializer(), it) }.getOrNull() }
    val fields: Map<String, String> get() {
        val obj = body?.get("fields") as? JsonObject ?: return emptyMap()
        // Entries whose value is not a primitive, or is JSON null, are dropped; for example
        // {"name":"x","tags":[1]} gives {name=x}.
        return obj.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()
    }

    val isStale: Boolean get() = code == 409 && error == "stale"
    /**
     * Needs both a 409 confirm_required error and an expected_confirm value, so a body without
     * that value does not count as needing confirmation.
     */
    val needsConfirm: Boolean get() = code == 409 && error == "confirm_required" && expectedConfirm != null

    companion object {
        /**
         * Any result other than Failure or Offline, a success included, maps to OTHER with code 0
         * and no body.
         */
        fun from(result: ApiResult<*>): AdminError = when (result) {
            is ApiResult.Failure -> {
                val detail = (result.body?.get("detail") as? JsonPrimitive)?.contentOrNull
                val kind = when (result.code) {
                    401 -> Kind.UNAUTHORIZED
                    403 -> Kind.NOT_ADMIN
                    404 -> Kind.NOT_FOUND
                    429 -> Kind.RATE_LIMITED
                    409 -> Kind.CONFLICT
                    422 -> Kind.INVALID
                    else -> Kind.OTHER
                }
                // Used only when the body has no detail string. CONFLICT, INVALID and OTHER share
                // the generic text: code 500 with error "boom" gives "The server said no (500
                // boom).", and with no error gives "(500)".
                val fallback = when (kind) {
                    Kind.UNAUTHORIZED -> AdminText.REPAIR
                    Kind.NOT_ADMIN -> AdminText.NO_LONGER_ADMIN
                    Kind.NOT_FOUND -> AdminText.NOT_DEPLOYED
                    Kind.RATE_LIMITED -> "Too many admin changes. Try again in a moment."
                    else -> "The server said no (${result.code}${result.error?.let { " $it" } ?: ""})."
                }
                AdminError(kind, detail ?: fallback, result.code, result.error, result.body)
            }
            is ApiResult.Offline -> AdminError(Kind.OFFLINE, AdminText.OFFLINE)
            else -> AdminError(Kind.OTHER, "Unexpected answer from the server.")
        }
    }
}
