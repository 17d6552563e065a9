package com.cynotro.alfred.admin

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure rules for the hosted admin page: app-shell routes, the server
 * allowlist, and the localStorage session handoff script.
 */
object AdminWeb {

    /** The localStorage key the handoff script writes the session blob under. */
    const val SETTINGS_KEY = "alfred.settings"

    /** App-shell route for a section (`/admin/...`). */
    fun section(key: String): String = "/admin/$key"

    /** App-shell route for one person's page, by stable `people.id`. */
    fun person(id: Int): String = "/admin/people/$id"

    /**
     * A full load URL for an app-shell route: the configured base URL plus a
     * hash-routed path, `{baseUrl}/#/{route}`. Slashes are trimmed on both
     * sides of the `/#/` so neither side yields an empty segment.
     */
    fun url(baseUrl: String, route: String): String =
        "${baseUrl.trimEnd('/')}/#/${route.trimStart('/')}"

    /**
     * True when [url] is on the configured Alfred server's own origin **and
     * path** — the server allowlist. Any mismatch (other host, scheme, port,
     * or a sibling path under the same host on a subpath deployment) fails
     * closed; a base URL without a path allows every path.
     */
    fun isAlfred(url: String?, baseUrl: String): Boolean {
        val target = parse(url) ?: return false
        val server = parse(baseUrl) ?: return false
        if (!target.scheme.equals(server.scheme, ignoreCase = true)) return false
        if (!target.host.equals(server.host, ignoreCase = true)) return false
        if (port(target) != port(server)) return false
        val prefix = (server.rawPath ?: "").trimEnd('/')
        val path = (target.rawPath ?: "").ifEmpty { "/" }
        return prefix.isEmpty() || path == prefix || path.startsWith("$prefix/")
    }

    /**
     * The lowercased `scheme://host[:port]` prefix of the configured server, or
     * null when it can't be parsed.
     */
    @Throws(URISyntaxException::class)
    fun origin(baseUrl: String): String? {
        val server = parse(baseUrl) ?: return null
        val defaultPort = port(URI(server.scheme.lowercase(), server.host, null, null))
        val explicit = if (server.port != -1 && server.port != defaultPort) server.port else null
        val portPart = explicit?.let { ":$it" } ?: ""
        return "${server.scheme.lowercase()}://${server.host.lowercase()}$portPart"
    }

    /**
     * The in-page route of an Alfred URL — the hash fragment minus any query
     * (`#/admin/people` → `/admin/people`). Null for off-server URLs.
     */
    fun route(url: String?, baseUrl: String): String? {
        if (!isAlfred(url, baseUrl)) return null
        return "/" + (url ?: "").substringAfter('#', "").substringBefore('?').trim('/')
    }

    /** True for a route inside the admin surface. */
    fun isDeepAdmin(url: String?, baseUrl: String): Boolean =
        route(url, baseUrl)?.startsWith("/admin/") == true

    /** In-page outcome reported by [handoffScript]. */
    enum class Handoff(val wire: String) {
        STORED("stored"),
        SAME("same"),
        FAILED("failed"),
    }

    /**
     * Script that writes the token and base URL into the [SETTINGS_KEY]
     * localStorage blob. Idempotent: a matching blob short-circuits to `same`,
     * and storage errors report `failed`.
     */
    fun handoffScript(token: String, baseUrl: String): String {
        val tokenJs = JsonPrimitive(token).toString()
        val baseUrlJs = JsonPrimitive(baseUrl.trimEnd('/')).toString()
        return "(function(){try{" +
            "var k='$SETTINGS_KEY',s={};" +
            "try{s=JSON.parse(localStorage.getItem(k)||'{}')||{};}catch(e){s={};}" +
            "if(s.token===$tokenJs&&s.baseUrl===$baseUrlJs)return '${Handoff.SAME.wire}';" +
            "s.token=$tokenJs;s.baseUrl=$baseUrlJs;" +
            "localStorage.setItem(k,JSON.stringify(s));return '${Handoff.STORED.wire}';" +
            "}catch(e){return '${Handoff.FAILED.wire}'}})()"
    }

    fun handoffResult(json: String?): Handoff =
        Handoff.entries.firstOrNull { it.wire == json?.trim()?.removeSurrounding("\"") }
            ?: Handoff.FAILED

    private fun parse(url: String?): URI? =
        if (url.isNullOrBlank()) null
        else runCatching { URI(url) }.getOrNull()?.takeIf { it.host != null }

    private fun port(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        uri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }
}
