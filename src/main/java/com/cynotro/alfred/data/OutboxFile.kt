package com.cynotro.alfred.data

import kotlinx.serialization.Serializable

/** Versioned on-disk wrapper for the durable offline queue. */
@Serializable
data class OutboxFile(
    val version: Int = 1,
    val entries: List<OutboxEntry> = emptyList(),
)
