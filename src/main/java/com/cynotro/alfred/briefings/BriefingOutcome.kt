package com.cynotro.alfred.briefings

import com.cynotro.alfred.net.Briefing

/**
 * The result of one refresh. `retryable` separates a failure worth trying again from one that
 * is not.
 */
sealed class BriefingOutcome {
    data class Ok(val fetched: List<Briefing>) : BriefingOutcome()

    /**
     * Because retryable defaults to false, a failure counts as final unless it is marked
     * otherwise.
     */
    data class Failed(val message: String, val retryable: Boolean = false) : BriefingOutcome()
}
