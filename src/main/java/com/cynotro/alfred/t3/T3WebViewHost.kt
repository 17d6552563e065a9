package com.cynotro.alfred.t3

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import com.cynotro.alfred.R

/**
 * The T3 WebView, outliving its screen.
 *
 * Created on first use and borrowed by each [T3Fragment] that shows it — pushed into its container
 * on attach, pulled out again on detach — so the page and its history survive leaving the screen.
 *
 * The WebView is created on a [MutableContextWrapper] whose base context is the borrowing screen's
 * context while attached, the application context once detached.
 */
class T3WebViewHost : ViewModel() {

    private var web: WebView? = null
    private var wrapper: MutableContextWrapper? = null
    private var chrome: Chrome? = null

    val page: WebView? get() = web

    /** No page loaded since the WebView was created or last discarded. */
    var isBlank = true
        private set

    /** What the borrowing screen provides. */
    interface Chrome {
        fun onProgress(percent: Int)
        fun onPageFinished(url: String)
        fun onShowFileChooser(
            callback: ValueCallback<Array<Uri>>?,
            params: WebChromeClient.FileChooserParams?,
        ): Boolean
    }

    /** Installs the WebView into [container] for [chrome], creating it on first use. */
    fun attach(container: FrameLayout, context: Context, chrome: Chrome): WebView {
        // The wrapper is created once and kept, so the WebView's context can be swapped without
        // rebuilding it.
        val wrap = wrapper ?: MutableContextWrapper(context.applicationContext)
            .also { wrapper = it }
        wrap.baseContext = context
        this.chrome = chrome
        val view = web ?: create(wrap).also { web = it }
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    /**
     * The screen is leaving. The WebView stays alive; its context falls back to the application
     * context.
     */
    fun detach(claimant: Chrome, container: FrameLayout) {
        // Identity check: a late detach from an older screen must not clear a newer one.
        if (chrome === claimant) chrome = null
        val view = web ?: return
        if (view.parent === container) container.removeView(view)
        wrapper?.let { it.baseContext = it.baseContext.applicationContext }
    }

    /** Opens [url]; a no-op while there is no WebView. */
    fun load(url: String) {
        val view = web ?: return
        isBlank = false
        view.loadUrl(url)
    }

    /** Saves the page and its history into [out]. Returns false when there is nothing to save. */
    fun save(out: Bundle): Boolean {
        val view = web ?: return false
        if (isBlank) return false
        return view.saveState(out) != null
    }

    /**
     * Rebuilds a page saved by [save]. Returns true when it came back with every entry on
     * [onOrigin]; otherwise the WebView is discarded and false returned.
     */
    fun restore(saved: Bundle, onOrigin: (String) -> Boolean): Boolean {
        val view = web ?: return false
        if (view.restoreState(saved) == null) return false
        if (!allOn(view, onOrigin)) {
            discard()
            return false
        }
        isBlank = false
        return true
    }

    /** Drops the WebView unless every page it holds passes [onOrigin]. */
    fun discardUnlessAllOn(onOrigin: (String) -> Boolean) {
        val view = web ?: return
        if (!allOn(view, onOrigin)) discard()
    }

    /** The owner is gone for good: destroy the WebView and drop the wrapper. */
    override fun onCleared() {
        discard()
        wrapper = null
    }

    private fun allOn(view: WebView, onOrigin: (String) -> Boolean): Boolean {
        val history = view.copyBackForwardList()
        return (0 until history.size).all { onOrigin(history.getItemAtIndex(it).url) }
    }

    private fun discard() {
        val view = web ?: return
        web = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.stopLoading()
        view.destroy()
        isBlank = true
    }

    /** Navigation on the T3 origin stays in the WebView; anything else leaves through [T3Links]. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context): WebView {
        val view = WebView(context)
        view.id = R.id.t3_web
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame) return false
                val url = request.url.toString()
                if (T3Links.isT3Origin(context, url)) return false
                T3Links.openInBrowser(context, url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                chrome?.onPageFinished(url.orEmpty())
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                chrome?.onProgress(newProgress)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean = chrome?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }
        return view
    }
}
