package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

/** Briefings list response — `{ok, briefings, count}`. */
@Serializable
data class BriefingsResponse(
    val ok: Boolean = true,
    val briefings: List<Briefing> = emptyList(),
    val count: Int = 0,
)
