package com.cynotro.alfred.net

import kotlinx.serialization.json.Json

/** Lenient, tolerant-of-additions JSON for the wire. */
val AlfredJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Fields still at their default values are left out of encoded bodies.
    encodeDefaults = false
    isLenient = true
}
