/*
 * Decoded response wrapping one caller's detail; a missing ok field reads as true.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminCallerEnvelope(
    val ok: Boolean = true,
    val caller: AdminCallerDetail,
)
