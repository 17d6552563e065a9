package com.cynotro.alfred.data

import android.net.Uri

/**
 * A pairing link, normalized from one of two carriers:
 *
 *  - an `alfred://pair?…` deep link with optional `token`, `code` and
 *    `base` (or `base_url`) query params, or
 *  - a bare pair code, accepted when [PairCode.normalize] recognizes it
 *    (see [parse]).
 */
data class PairLink(
    /** Inline pairing token, or null when the link carries only a code or a base. */
    val token: String?,
    val baseUrl: String? = null,
    /**
     * A normalized one-time pair code. Only kept when no [token] is
     * present (see [fromUri]).
     */
    val code: String? = null,
) {
    /** A link is usable when it carries a token, a base URL or a code. */
    val isUsable: Boolean get() = !token.isNullOrBlank() || !baseUrl.isNullOrBlank() || code != null

    /** The payload carries a one-time CODE to redeem at the server. */
    val claimsCode: Boolean get() = token.isNullOrBlank() && code != null

    /** Redacts the token and the code. */
    override fun toString(): String =
        "PairLink(base=$baseUrl, token=${token?.let { "***" } ?: "none"}, " +
            "code=${code?.let { "***" } ?: "none"})"

    companion object {
        const val SCHEME = "alfred"
        const val HOST = "pair"

        /** True if [uri] is an `alfred://pair` deep link. */
        fun isPairUri(uri: Uri?): Boolean =
            uri != null &&
                uri.scheme.equals(SCHEME, ignoreCase = true) &&
                // Without a host (e.g. `alfred:pair?…`), read it from the scheme-specific part.
                (uri.host ?: uri.schemeSpecificPart?.trimStart('/')?.substringBefore('?'))
                    .equals(HOST, ignoreCase = true)

        /**
         * Parse a link URI's Alfred pair params, or null for anything else
         * (wrong scheme, an unusable payload, or a `code` that doesn't
         * normalize while no `token` is present). Unknown params are
         * ignored and `base_url` is accepted as an alias for `base`.
         */
        fun fromUri(uri: Uri?): PairLink? {
            if (!isPairUri(uri)) return null
            // `getQueryParameter` only works on hierarchical URIs, so an
            // opaque `alfred:pair?…` is rebuilt as `alfred://pair?…` first.
            val hierarchical = if (uri!!.isHierarchical) uri else Uri.parse("$SCHEME://${uri.schemeSpecificPart}")
            val token = hierarchical.queryParam("token")
            val rawCode = hierarchical.queryParam("code")
            val code = PairCode.normalize(rawCode)
            if (token == null && rawCode != null && code == null) return null
            val base = hierarchical.queryParam("base") ?: hierarchical.queryParam("base_url")
            // A token takes precedence; the code is only kept without one.
            val link = PairLink(token = token, baseUrl = base, code = if (token == null) code else null)
            return if (link.isUsable) link else null
        }

        /**
         * Parse user input into a link: a bare pair code (returned as a
         * code-only link without a base), or else an `alfred://pair` URI.
         * Input is trimmed first; blank input parses to null.
         */
        fun parse(raw: String?): PairLink? {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return null
            PairCode.normalize(text)?.let { return PairLink(token = null, code = it) }
            val uri = try {
                Uri.parse(text)
            } catch (e: Exception) {
                return null
            }
            return fromUri(uri)
        }

        private fun Uri.queryParam(name: String): String? =
            runCatching { getQueryParameter(name)?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
