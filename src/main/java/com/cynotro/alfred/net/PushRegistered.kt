/*
 * Holds a decoded reply made of two boolean flags, ok and push.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/**
 * When a field is absent from the input, ok decodes as true and push as false.
 */
@Serializable
data class PushRegistered(
    val ok: Boolean = true,
    val push: Boolean = false,
)
