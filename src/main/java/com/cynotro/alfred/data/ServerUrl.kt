package com.cynotro.alfred.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Server-URL parsing and origin comparison.
 */
object ServerUrl {
    private val LOOPBACK = setOf("10.0.2.2", "localhost", "127.0.0.1")
    private val BARE_HOST = Regex("""[A-Za-z0-9.-]+(:\d+)?(/\S*)?""")

    /** Parse a user-entered URL: https, or http to a loopback host only; null otherwise. */
    fun parse(raw: String?): HttpUrl? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val withScheme =
            when {
                "://" in trimmed -> trimmed
                BARE_HOST.matches(trimmed) -> "https://$trimmed"
                else -> return null
            }
        val parsed = withScheme.toHttpUrlOrNull() ?: return null
        if (parsed.isHttps || (parsed.scheme == "http" && parsed.host in LOOPBACK)) return parsed
        return null
    }

    /** Canonical string form of a user-entered URL, or null if unusable. */
    fun normalize(raw: String?): String? = parse(raw)?.toString()?.trimEnd('/')

    /** Like [parse], but also refuses a URL with a query or a fragment. */
    fun parseBase(raw: String?): HttpUrl? {
        val parsed = parse(raw) ?: return null
        return if (parsed.query == null && parsed.fragment == null) parsed else null
    }

    /** Canonical form of an acceptable base URL, or null. */
    fun normalizeBase(raw: String?): String? = parseBase(raw)?.toString()?.trimEnd('/')

    /** Same origin? Canonical scheme/host/effective-port comparison. */
    fun sameOrigin(
        a: String?,
        b: String?,
    ): Boolean {
        val aOrigin = origin(a) ?: return false
        return aOrigin == origin(b)
    }

    /** The `scheme://host:port` origin of [url]. */
    fun origin(url: HttpUrl): String = "${url.scheme}://${url.host}:${url.port}"

    /** The `scheme://host:port` origin of a user-entered URL, or null if unusable. */
    fun origin(raw: String?): String? = parse(raw)?.let { origin(it) }
}
