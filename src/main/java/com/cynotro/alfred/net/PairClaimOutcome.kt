package com.cynotro.alfred.net

/**
 * Outcome of claiming a pair code: either the issued token or a failure message.
 */
sealed interface PairClaimOutcome {
    /**
     * The token is masked only in toString; equals, hashCode and copy still include it.
     */
    data class Claimed(val token: String, val label: String?) : PairClaimOutcome {
        // Custom toString so the token is masked.
        override fun toString(): String = "Claimed(label=$label, token=***)"
    }

    data class Failed(val message: String) : PairClaimOutcome
}
