/*
 * Maps each Light level to the colour resource that the admin strip uses to tint its dot.
 */
package com.cynotro.alfred.admin

import androidx.annotation.ColorRes
import com.cynotro.alfred.R

/**
 * A traffic-light dot's colour resource.
 */
@ColorRes
fun Light.color(): Int = when (this) {
    Light.OK -> R.color.dot_ok
    Light.UNKNOWN -> R.color.dot_unknown
    // WARN shares the colour that non-critical banners use for their stroke, not a dot colour.
    Light.WARN -> R.color.admin_pending
    Light.BAD -> R.color.dot_bad
}
