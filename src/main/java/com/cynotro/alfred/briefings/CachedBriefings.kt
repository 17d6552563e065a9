package com.cynotro.alfred.briefings

import com.cynotro.alfred.net.Briefing
import kotlinx.serialization.Serializable

/**
 * The cached slice of the user's briefings plus the last-synced epoch-millis timestamp.
 */
@Serializable
data class CachedBriefings(
    val briefings: List<Briefing> = emptyList(),
    val syncedAt: Long? = null,
)
