package com.cynotro.alfred.admin

/**
 * Pure mapping logic for Admin Home — card key → destination, and the
 * server's `level` → a Light.
 */
internal object AdminHomeModel {
    /** The `system` section key. */
    const val STRIP_SECTION = "system"

    /** Server `level` mapping. */
    fun light(level: String): Light = when (level) {
        "ok" -> Light.OK
        "warn" -> Light.WARN
        "bad" -> Light.BAD
        else -> Light.UNKNOWN
    }

    /** Card keys with a dedicated native screen. */
    val NATIVE = mapOf(
        "strangers" to NativeScreen.STRANGERS,
        "devices" to NativeScreen.DEVICES,
        "switches" to NativeScreen.SWITCHES,
    )

    /** A conservative section-slug shape, so a malformed/injected key
     *  (`../session`, `a/b`) never becomes a web route. */
    private val SECTION_KEY = Regex("^[a-z][a-z_-]*$")

    /**
     * The destination for a dashboard card key: its native screen if it
     * has one, else its web section if the key has the safe slug shape,
     * else null (the app must NOT offer a link).
     */
    fun destination(key: String): AdminDestination? =
        NATIVE[key]?.let { AdminDestination.Native(it) }
            ?: if (SECTION_KEY.matches(key)) AdminDestination.Web(AdminWeb.section(key))
            else null

    /**
     * The cards that have a destination; a card whose key yields none
     * is dropped.
     */
    fun routable(cards: List<HomeCard>): List<HomeCard> =
        cards.filter { destination(it.key) != null }

    /**
     * `members · admins` from the device list: `members` counts
     * NON-revoked devices; `admins` is the server's admin count.
     * Null when there is no device list.
     */
    fun deviceCounts(devices: AdminDevicesResponse?): Pair<Int, Int>? =
        devices?.let { d -> d.devices.count { !it.isRevoked } to d.adminCount }
}
