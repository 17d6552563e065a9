package com.cynotro.alfred.t3

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.ServerUrl

/**
 * The one place that decides what happens when something hands Alfred a URL: does it open in the
 * T3 screen, or does it leave the app for a real browser?
 *
 * Same-origin is the rule: a link to anywhere other than the configured T3 origin belongs in a browser.
 */
object T3Links {

    /** True iff [url] is an http(s) page on the T3 server the user configured. */
    fun isT3Origin(url: String?, t3Url: String): Boolean {
        val u = url?.trim() ?: return false
        // The scheme test ignores case. Non-web schemes are rejected before any origin comparison.
        if (!u.startsWith("https://", ignoreCase = true) && !u.startsWith("http://", ignoreCase = true)) return false
        return ServerUrl.sameOrigin(u, t3Url)
    }

    fun isT3Origin(context: Context, url: String?): Boolean =
        isT3Origin(url, Alfred.settings(context).t3Url)

    /** Arguments for [com.cynotro.alfred.R.id.t3Fragment] that load [url]. */
    fun args(url: String): Bundle = bundleOf(T3Fragment.ARG_URL to url)

    /** Navigate to T3 at [url], or open it in a browser if T3 does not own that address. Returns whether it stayed. */
    fun open(context: Context, nav: NavController, url: String): Boolean {
        if (isT3Origin(context, url)) {
            // Only same-origin links stay in the app. Everything else leaves through
            // openInBrowser.
            nav.navigate(R.id.t3Fragment, args(url))
            return true
        }
        openInBrowser(context, url)
        return false
    }

    /**
     * Hand an http(s) [url] to the user's browser through a chooser that excludes Alfred's own
     * activity; anything else only shows a toast.
     */
    fun openInBrowser(context: Context, url: String) {
        val scheme = Uri.parse(url.trim()).scheme?.lowercase()
        if (scheme != "https" && scheme != "http") {
            return Toast.makeText(context, R.string.t3_not_a_web_link, Toast.LENGTH_SHORT).show()
        }
        // NEW_TASK lets this start from a non-activity context.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Alfred's own activity is excluded from the chooser, so a foreign link cannot loop back
        // into the app.
        val chooser = Intent.createChooser(view, context.getString(R.string.t3_open_browser))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                arrayOf(ComponentName(context, MainActivity::class.java)),
            )
        // With no app able to handle the intent, startActivity throws. The user gets a toast
        // instead.
        try {
            context.startActivity(chooser)
        } catch (_: Exception) {
            Toast.makeText(context, R.string.t3_no_browser, Toast.LENGTH_SHORT).show()
        }
    }
}
