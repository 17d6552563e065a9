package com.cynotro.alfred.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's `/downloads/latest.json`: the newest build it offers.
 * [apk] is a bare file name under `/downloads/`.
 */
@Serializable
data class UpdateManifest(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val apk: String,
    val notes: String? = null,
    /** Size of the APK in bytes, when the server says. */
    @SerialName("size_bytes") val sizeBytes: Long? = null,
) {
    /** A manifest this app can act on: a positive code, a name, and a bare file name. */
    val isSane: Boolean
        get() = versionCode > 0 && versionName.isNotBlank() &&
            apk.isNotBlank() && '/' !in apk && '\\' !in apk && !apk.startsWith(".")

    /** "12.3 MB" style size, or null when the size is unknown. */
    fun sizeLabel(): String? {
        val bytes = sizeBytes?.takeIf { it > 0 } ?: return null
        return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
