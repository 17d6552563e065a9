package com.cynotro.alfred.data

/**
 * The pairing-review decision: whether a pairing link or a manual server
 * change may be applied to the current store state.
 *
 * A new server origin is refused when the caller brings neither a token
 * nor a one-time pair code and the new server is considered to need one.
 */
object Pairing {
    /** The store's current state, as the gate needs it. */
    data class Current(val baseUrl: String, val paired: Boolean)

    sealed interface Review {
        data class Apply(
            val baseUrl: String,
            val token: String?,
            val serverChanged: Boolean,
            /**
             * A one-time pair code to redeem. Never combined with [token].
             * Null for ordinary review saves.
             */
            val code: String? = null,
        ) : Review {
            val baseOrigin: String get() = ServerUrl.origin(baseUrl) ?: baseUrl
        }

        data class Refused(val problem: Problem) : Review
    }

    enum class Problem { BAD_BASE_URL, NEW_SERVER_NEEDS_TOKEN }

    /**
     * Review a pairing deep link against the [current] store state. A
     * missing link base falls back to the current base.
     */
    fun review(link: PairLink, current: Current): Review {
        val base = link.baseUrl ?: current.baseUrl
        // The code is only used when the link carries no token. A code
        // alone counts as authority for a new server.
        val token = link.token?.trim()?.takeIf { it.isNotEmpty() }
        val code = if (token == null) link.code else null
        return plan(base, token, current, targetNeedsToken = true, code = code)
    }

    /**
     * Review a manual server change. A blank [base] falls back to the
     * default server; a switch to a new origin without a token is refused
     * only when the store is already paired.
     */
    fun check(base: String, token: String?, current: Current): Review =
        plan(base.ifBlank { AlfredSettings.DEFAULT_BASE_URL }, token?.trim()?.takeIf { it.isNotEmpty() }, current, targetNeedsToken = current.paired)

    private fun plan(
        baseRaw: String,
        token: String?,
        current: Current,
        targetNeedsToken: Boolean,
        code: String? = null,
    ): Review {
        val base = ServerUrl.normalizeBase(baseRaw)
            ?: return Review.Refused(Problem.BAD_BASE_URL)
        // Canonical origins are compared, so spelling differences such as
        // host case don't count as a server change.
        val serverChanged = !ServerUrl.sameOrigin(base, current.baseUrl)
        if (serverChanged && token == null && code == null && targetNeedsToken) {
            return Review.Refused(Problem.NEW_SERVER_NEEDS_TOKEN)
        }
        return Review.Apply(base, token, serverChanged, code = code)
    }
}
