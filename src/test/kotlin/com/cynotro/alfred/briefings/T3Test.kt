/*
 * Checks the T3 screen opened from MainActivity against StubServer: loading the configured
 * address, T3Links routing, the toolbar actions, back through the WebView history, and rebuilding
 * the shared WebView. Views are looked up again on each access, since the WebView can be replaced
 * between visits. URLs off the T3 origin are checked through the chooser intent that browsed reads
 * from the next started activity.
 */
package com.cynotro.alfred.briefings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentT3Binding
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.t3.T3Links
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The T3 screen and its shared WebView, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class T3Test : PairedAppTest() {
    /**
     * Looked up on each access so it follows a WebView rebuilt between visits.
     */
    private val web get() = shadowOf(activity.findViewById<WebView>(R.id.t3_web))
    /**
     * Binds the screen from the WebView container's parent.
     */
    private val t3 get() = FragmentT3Binding.bind(activity.findViewById<View>(R.id.t3_web_container).parent as View)
    /**
     * Text of the latest toast, or null when none was shown.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()?.toString()

    /** The url the next started activity, a browser chooser, hands on. */
    private fun browsed(): String? {
        val chooser = shadowOf(app).nextStartedActivity
        // Fails unless the next started activity is a chooser; the url is read from the intent it
        // wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.dataString
    }

    private fun startWithConfig() {
        start()
        waitFor("the T3 address") { settings.t3Url.isNotBlank() }
    }

    private fun openTile() {
        activity.findViewById<View>(R.id.btn_t3).performClick()
        idle()
        assertEquals(R.id.t3Fragment, nav.currentDestination?.id)
    }

    @Test
    fun t3TileOpensTheConfiguredAddressOrSaysThereIsNone() {
        // With no token the app has no T3 address, so the tile shows a toast and loads nothing.
        settings.unpair()
        start()
        openTile()
        assertEquals(app.getString(R.string.t3_no_url), toast)
        assertNull(web.lastLoadedUrl)

        nav.popBackStack()
        settings.token = StubServer.OWNER_TOKEN
        // Pausing and resuming after the token is restored lets the app fetch the address, which
        // the next wait checks.
        controller.pause().resume()
        waitFor("the T3 address") { settings.t3Url.isNotBlank() }
        openTile()
        assertEquals(settings.t3Url, web.lastLoadedUrl)
    }

    @Test
    fun t3LinksLoadOnTheOriginAndSendOtherUrlsToTheBrowser() {
        startWithConfig()
        val page = "${settings.t3Url}/board/7"
        // A same-origin link returns true and opens the T3 screen on it.
        assertTrue(T3Links.open(activity, nav, page))
        idle()
        assertEquals(R.id.t3Fragment, nav.currentDestination?.id)
        assertEquals(page, web.lastLoadedUrl)

        // A foreign link returns false, goes to the chooser, and leaves the loaded page as it was.
        assertFalse(T3Links.open(activity, nav, "https://example.org/elsewhere"))
        assertEquals("https://example.org/elsewhere", browsed())
        assertEquals(page, web.lastLoadedUrl)
    }

    @Test
    fun toolbarReloadsBrowsesPastesLinksAndBackWalksTheHistory() {
        startWithConfig()
        openTile()
        t3.btnReload.performClick()
        assertEquals(1, web.reloadInvocations)
        t3.btnOpenBrowser.performClick()
        assertEquals(settings.t3Url, browsed())

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        t3.btnPasteLink.performClick()
        // An empty clipboard only shows a toast.
        assertEquals(app.getString(R.string.t3_paste_empty), toast)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.org/x"))
        t3.btnPasteLink.performClick()
        // A link off the T3 origin is refused with its own toast.
        assertEquals(app.getString(R.string.t3_paste_foreign), toast)
        web.performSuccessfulPageLoadClientCallbacks()
        val link = "${settings.t3Url}/todo/3"
        clipboard.setPrimaryClip(ClipData.newPlainText("", link))
        t3.btnPasteLink.performClick()
        idle()
        assertEquals(link, web.lastLoadedUrl)
        // The finished page's title (the shadow's is its url) heads the screen.
        assertEquals(link, t3.t3Title.text.toString())

        // Two history entries let the first back press go back in the WebView and stay on the
        // screen; once it cannot go back, the next press leaves for Home.
        web.pushEntryToHistory(settings.t3Url)
        web.pushEntryToHistory(link)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, web.goBackInvocations)
        assertEquals(R.id.t3Fragment, nav.currentDestination?.id)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }

    @Test
    fun webViewKeepsT3PagesInsideAndIsRebuiltWhenItHoldsAForeignPage() {
        startWithConfig()
        openTile()
        val view = activity.findViewById<WebView>(R.id.t3_web)
        // Asks the page client directly: false means the WebView loads the url itself, true means
        // the app took it elsewhere.
        fun follow(url: String) = web.webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(follow("${settings.t3Url}/next"))
        assertTrue(follow("https://example.org/out"))
        assertEquals("https://example.org/out", browsed())

        // A page off the origin in its history: the next visit starts over on a new WebView.
        web.pushEntryToHistory("https://example.org/out")
        nav.popBackStack()
        idle()
        openTile()
        assertNotSame(view, activity.findViewById<WebView>(R.id.t3_web))
        assertEquals(settings.t3Url, web.lastLoadedUrl)
    }
}
