package com.cynotro.alfred.admin

import android.util.Log
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * The admin WebView's own storage partition. Where multi-profile support is
 * missing, the WebView stays in the default profile.
 */
object AdminWebProfile {

    const val NAME = "alfred-admin"

    /** Whether the WebView supports separate profiles. */
    fun isolated(): Boolean =
        try {
            // Any error from the feature check counts as no profile support.
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        } catch (e: Throwable) {
            false
        }

    /**
     * Move [view] into the admin profile. Must run before its first load.
     *
     * Returns whether the partition is actually in force.
     */
    fun apply(view: WebView): Boolean {
        if (!isolated()) return false
        return try {
            // Failure here leaves the view in the default profile and returns false.
            WebViewCompat.setProfile(view, NAME)
            true
        } catch (e: Throwable) {
            Log.w("AdminWebProfile", "admin WebView left in the shared profile", e)
            false
        }
    }

    /**
     * Wipe this profile's storage and cookies.
     */
    fun forget(baseUrl: String) {
        try {
            if (isolated()) {
                // Creates the profile if it was never used, so the wipe also works before any
                // WebView.
                val profile = ProfileStore.getInstance().getOrCreateProfile(NAME)
                profile.webStorage.deleteAllData()
                profile.cookieManager.removeAllCookies(null)
            } else {
                // Default profile: scope the wipe to this origin only.
                val origin = AdminWeb.origin(baseUrl)
                // Only this origin's web storage is removed here; cookies are untouched. A base
                // URL with no origin deletes nothing.
                if (origin != null) WebStorage.getInstance().deleteOrigin(origin)
            }
        } catch (e: Throwable) {
            // Failures are logged, never thrown to the caller.
            Log.w("AdminWebProfile", "could not clear the web admin's storage", e)
        }
    }
}
