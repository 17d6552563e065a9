package com.cynotro.alfred.admin

// ------------------------------------------------------------
// Small client-side derivations on the admin models.
// ------------------------------------------------------------

/** Parses a free-text number for a bounded int field. Returns
 * null when the text isn't a valid in-range integer. */
fun AdminIntRange.parse(text: String): Int? {
    // Digits only, so any sign fails; nine digits at most keeps toInt from overflowing
    // (999999999).
    val n = text.trim().takeIf { it.isNotEmpty() && it.length <= 9 && it.all { c -> c in '0'..'9' } }?.toInt() ?: return null
    // Bounds are inclusive; when min exceeds max, every value is rejected.
    return if (n in min..max) n else null
}

/** A device is revoked when its status is "revoked". */
val AdminDevice.isRevoked: Boolean get() = status == "revoked"

/** A hint counts as a near match only when its kind is "near_match" and it points at a real caller id. */
val CallHint.isNearMatch: Boolean get() = kind == "near_match" && callerId > 0

/** Severity gate for banners: only "bad" ones are critical. */
val HomeBannerItem.critical: Boolean get() = tone == "bad"
