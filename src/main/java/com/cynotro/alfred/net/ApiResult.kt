/*
 * Represents an API call's outcome as a sealed hierarchy, so callers branch over success,
 * not-modified, offline or server failure, with okOrNull and refusalMessage as shortcuts.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.json.JsonObject

/** Outcome of an API call: a value, not-modified, offline, or a server failure. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T, val etag: String? = null) : ApiResult<T>()
    data class NotModified(val etag: String?) : ApiResult<Nothing>()
    data class Offline(val cause: String) : ApiResult<Nothing>()
    data class Failure(val code: Int, val error: String? = null, val detail: String? = null,
                       val body: JsonObject? = null) : ApiResult<Nothing>() {
        val isUnauthorized get() = code == 401
    }

    /**
     * Null for every non-Ok case, including NotModified.
     */
    val okOrNull: T? get() = (this as? Ok)?.value

    /**
     * A 401 asks the user to re-pair; Failure(403, "forbidden") reads "Server said no (403
     * forbidden)."; non-failures give null.
     */
    val refusalMessage: String? get() = when (this) {
        is Failure -> if (isUnauthorized) "Pairing rejected — open Settings and pair again."
        else "Server said no (${code}${error?.let { " $it" } ?: ""})."
        else -> null
    }
}
