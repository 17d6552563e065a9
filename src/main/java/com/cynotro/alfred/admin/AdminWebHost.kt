package com.cynotro.alfred.admin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.cynotro.alfred.BuildConfig
import com.cynotro.alfred.R

/**
 * The WebView admin surface, outliving its host screen.
 *
 * The screen is disposable but the WebView is not: it is created on first
 * use and borrowed by each screen that hosts it — pushed into its container
 * on attach, pulled out again on detach.
 *
 * The WebView is created on a [MutableContextWrapper] whose base context is
 * swapped per use: the borrowing screen's context while attached, the
 * application context once detached.
 */
class AdminWebHost : ViewModel() {

    private var web: WebView? = null
    private var wrapper: MutableContextWrapper? = null
    private var screen: Screen? = null
    private var baseUrl: String = ""
    private var token: String? = null

    val page: WebView? get() = web

    /** No page loaded since the WebView was created or last discarded. */
    var isBlank = true
        private set

    /** SHOWN while the page is ready to be seen; OPENING or FAILED otherwise. */
    var phase = Phase.OPENING
        private set

    var errorDetail: String? = null
        private set

    var loading = false
        private set

    /** The tab's route as the WebView reports it. */
    var currentRoute: String? = null
        private set

    /** A leave gesture that arrived while no screen held the host. */
    var leaveRequested = false

    enum class Phase { OPENING, SHOWN, FAILED }

    /** What the borrowing screen provides. */
    interface Screen {
        fun render()
        /** In-page navigation left the deep admin; out of a deep page means out of the tab. */
        fun leave()

        fun message(@StringRes text: Int)
    }

    /**
     * Installs the host into [container] for [screen]. Reconfiguration kills
     * the session — changed base URL or token means re-create, not patch.
     */
    fun attach(container: ViewGroup, context: Context, screen: Screen,
               baseUrl: String, token: String?): WebView {
        // A WebView built for another base URL or token carries that session, so it is destroyed
        // and rebuilt rather than reused.
        if (web != null && (baseUrl != this.baseUrl || token != this.token)) discard()
        this.baseUrl = baseUrl
        this.token = token
        // The wrapper is created once and kept across screens, so the WebView's context can be
        // swapped without rebuilding it.
        val wrap = wrapper ?: MutableContextWrapper(context.applicationContext)
            .also { wrapper = it }
        wrap.baseContext = context
        this.screen = screen
        val view = web ?: create(wrap).also { web = it }
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    /**
     * The instance leaving the screen. The WebView stays alive; its context
     * falls back to the application context.
     */
    fun detach(claimant: Screen, container: ViewGroup) {
        // Identity check: a late detach from an older screen must not clear a newer screen that
        // has already attached.
        if (screen === claimant) screen = null
        val view = web ?: return
        // If the view already moved to another container, that screen owns it now and it is left
        // in place.
        if (view.parent === container) container.removeView(view)
        // Drops the reference to the departing screen's context so the surviving WebView does not
        // hold it.
        wrapper?.let { it.baseContext = it.baseContext.applicationContext }
    }

    /** Opens [route]; a no-op while there is no WebView. */
    fun load(route: String) {
        val view = web ?: return
        isBlank = false
        // Each new route gets its own single token reload.
        reloadedForToken = false
        errorDetail = null
        phase = Phase.OPENING
        loading = true
        // Kept hidden until reveal(), so the page is not seen before the token handoff finishes.
        view.visibility = View.INVISIBLE
        view.loadUrl(AdminWeb.url(baseUrl, route))
        screen?.render()
    }

    /**
     * WebView back: the SPA's own history first. Returns false when there is
     * nothing left in the WebView.
     */
    fun goBack(): Boolean {
        val view = web ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    /** The owner is gone for good: destroy the WebView and drop the wrapper. */
    override fun onCleared() {
        discard()
        wrapper = null
    }

    private fun discard() {
        val view = web ?: return
        // Cleared first so pending callbacks that compare against web treat this view as stale.
        web = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.stopLoading()
        view.destroy()
        isBlank = true
        phase = Phase.OPENING
        errorDetail = null
        loading = false
        leaveRequested = false
        currentRoute = null
        reloadedForToken = false
    }

    /** Whether the page has already been reloaded once after the token was stored. */
    private var reloadedForToken = false

    private fun reveal() {
        phase = Phase.SHOWN
        loading = false
        web?.visibility = View.VISIBLE
        screen?.render()
    }

    private fun fail(detail: CharSequence?) {
        phase = Phase.FAILED
        errorDetail = detail?.toString()
        loading = false
        web?.visibility = View.INVISIBLE
        screen?.render()
    }

    /**
     * Plants the token into the page (`AdminWeb.handoffScript`) and, when it
     * was newly stored, reloads once so the page picks it up.
     */
    private fun handOff(view: WebView) {
        // Without a token there is nothing to plant, so the page is shown at once.
        val token = token ?: return reveal()
        view.evaluateJavascript(AdminWeb.handoffScript(token, baseUrl)) { result ->
            if (web !== view) return@evaluateJavascript
            when (AdminWeb.handoffResult(result)) {
                AdminWeb.Handoff.STORED -> {
                    // At most one reload per load(), so a page that reports STORED every time
                    // cannot reload forever.
                    if (!reloadedForToken) {
                        reloadedForToken = true
                        view.reload()
                    } else reveal()
                }
                AdminWeb.Handoff.SAME -> reveal()
                // The page is still shown; the screen only gets a message.
                AdminWeb.Handoff.FAILED -> {
                    reveal()
                    screen?.message(R.string.admin_web_handoff_failed)
                }
            }
        }
    }

    private fun requestLeave() {
        // With no screen attached, the request is kept in leaveRequested for the next screen to
        // act on.
        screen?.leave() ?: run { leaveRequested = true }
    }

    private fun openOutside(url: String) {
        // Once detached, this wrapper wraps the application context, not an Activity, hence
        // FLAG_ACTIVITY_NEW_TASK below.
        val context = wrapper ?: return
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Nothing on the device reads this scheme; the operator
            // learns that here rather than from a gesture that did nothing.
            screen?.message(R.string.t3_no_browser)
        }
    }

    /**
     * Navigation on the Alfred origin stays in the WebView; anything off the
     * origin leaves for the system browser.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context): WebView {
        val view = WebView(context)
        // Must run before the first load; the profile cannot be changed afterwards.
        AdminWebProfile.apply(view)
        view.id = R.id.admin_web
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            userAgentString = "$userAgentString Alfred/${BuildConfig.VERSION_NAME}"
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame) return false
                val url = request.url.toString()
                if (AdminWeb.isAlfred(url, baseUrl)) return false
                openOutside(url)
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loading = true
                screen?.render()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished also fires after an error; this keeps FAILED from being
                // overwritten by reveal().
                if (phase == Phase.FAILED) return
                // The token is handed only to pages on the Alfred origin.
                if (AdminWeb.isAlfred(url, baseUrl)) handOff(view) else reveal()
            }

            // Record the route as the SPA reports it; in-page navigation
            // that leaves the deep admin means out of the tab.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                if (!AdminWeb.isAlfred(url, baseUrl)) return
                if (AdminWeb.isDeepAdmin(url, baseUrl)) {
                    currentRoute = AdminWeb.route(url, baseUrl)
                } else requestLeave()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Errors in subresources are ignored; only the main document fails the page.
                if (request.isForMainFrame) fail(error.description)
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, response: WebResourceResponse,
            ) {
                if (request.isForMainFrame) fail("HTTP ${response.statusCode}")
            }
        }
        return view
    }
}
