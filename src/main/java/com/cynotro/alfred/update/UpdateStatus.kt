package com.cynotro.alfred.update

/** Where this install stands against what the server offers. */
sealed class UpdateStatus {
    /** A strictly newer build is on the server. */
    data class Available(val manifest: UpdateManifest) : UpdateStatus()

    /** Nothing newer; [versionName] is the installed build. */
    data class UpToDate(val versionName: String) : UpdateStatus()

    /** The check could not decide; [reason] says why. */
    data class Failed(val reason: String) : UpdateStatus()

    /** Not checked (unpaired, or throttled). */
    data object Unknown : UpdateStatus()

    /** The offered manifest, or null unless [Available]. */
    val available: UpdateManifest? get() = (this as? Available)?.manifest
}
