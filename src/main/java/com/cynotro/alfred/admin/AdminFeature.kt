package com.cynotro.alfred.admin

/**
 * The feature names the admin console knows about.
 */
object AdminFeature {
    /**
     * Each value is the feature's name as a string, so changing one renames that feature.
     */
    const val HOME = "home"
    const val CALLERS = "callers"
    const val SLACK = "slack"
    const val SLACK_WRITE = "slack_write"
    const val CALLS = "calls"
    const val STATUS = "status"
    const val SETTINGS = "settings"
    const val DEVICES = "devices"
    const val AUDIT = "audit"
    const val USAGE = "usage"
}
