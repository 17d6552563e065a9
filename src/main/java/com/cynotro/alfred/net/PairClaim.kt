package com.cynotro.alfred.net

import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Exchanging a pairing code for an api token. Pure result → [PairClaimOutcome] mapping with its
 * own user-facing messages; a success without a usable token counts as a failure.
 */
object PairClaim {
    const val UNREACHABLE = "Couldn't reach Alfred. Try again."
    const val INVALID_CODE = "That code is wrong, expired or already used."
    const val NOT_A_CODE = "That isn't a pairing code."

    /**
     * Maps a pair-claim result to a [PairClaimOutcome]:
     * - Success with a usable (non-blank) token → Claimed.
     * - 400 or invalid_code error → the server's own detail if the error is invalid_code and it
     *   sent a non-blank one, else a fixed message.
     * - 429 or too_many_attempts → humanize retry_after_seconds.
     * - Anything else → a fixed unreachable message, never the server's raw error text.
     */
    fun outcome(result: ApiResult<PairClaimed>): PairClaimOutcome = when (result) {
        is ApiResult.Ok -> {
            val token = result.value.token
            // A blank token is reported like an unreachable server, not as a bad code.
            if (token.isBlank()) PairClaimOutcome.Failed(UNREACHABLE)
            else PairClaimOutcome.Claimed(token, result.value.label)
        }
        is ApiResult.Failure -> PairClaimOutcome.Failed(failure(result))
        is ApiResult.NotModified, is ApiResult.Offline -> PairClaimOutcome.Failed(UNREACHABLE)
    }

    private fun failure(f: ApiResult.Failure): String = when {
        // Checked before the rate-limit branch, so a 400 carrying too_many_attempts still reports
        // an invalid code.
        f.code == 400 || f.error == "invalid_code" -> {
            val detail = f.detail?.takeIf { it.isNotBlank() }
            // A 400 with any other error code gets the fixed message, not its detail.
            if (f.error == "invalid_code" && detail != null) detail else INVALID_CODE
        }
        f.code == 429 || f.error == "too_many_attempts" -> tooMany(f)
        else -> UNREACHABLE
    }

    private fun tooMany(f: ApiResult.Failure): String {
        // A missing or non-integer retry_after_seconds falls through to the vaguer message below.
        val seconds = (f.body?.get("retry_after_seconds") as? JsonPrimitive)?.intOrNull
        // For example, 61 seconds gives 2 minutes and 0 seconds gives 1 minute.
        if (seconds != null) {
            // Round up to whole minutes, never less than 1.
            val minutes = maxOf(1, ((seconds + 59) / 60))
            return "Too many attempts. Try again in $minutes ${if (minutes == 1) "minute" else "minutes"}."
        }
        return "Too many attempts. Try again in a few minutes."
    }
}
