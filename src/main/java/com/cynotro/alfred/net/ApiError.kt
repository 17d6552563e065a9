package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/** The server's error shape: { ok:false, error, detail? }. */
@Serializable
data class ApiError(
    val ok: Boolean = false,
    val error: String? = null,
    val detail: String? = null,
)
