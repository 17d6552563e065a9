package com.cynotro.alfred.t3

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentT3Binding

/**
 * Full-screen T3 screen. Shows the shared WebView held by [T3WebViewHost] in this fragment's
 * container, with a toolbar for going home, reloading, opening the page in a browser and pasting a link.
 */
class T3Fragment : Fragment(R.layout.fragment_t3) {

    private var _binding: FragmentT3Binding? = null
    private val binding get() = checkNotNull(_binding)

    private val host: T3WebViewHost by activityViewModels()

    /** The view attached to this fragment's container while a full-screen T3 lives here. */
    private var web: WebView? = null

    /** The page's pending `<input type=file>` callback, settled off the file-chooser activity result. */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileChooserCallback ?: return@registerForActivityResult
            // Cleared before delivering, so a second result can never reach the same callback. The
            // WebView expects each file-chooser callback to be answered only once.
            fileChooserCallback = null
            cb.onReceiveValue(
                if (result.resultCode == Activity.RESULT_OK)
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                else null
            )
        }

    private val chrome = object : T3WebViewHost.Chrome {
        override fun onProgress(percent: Int) {
            // Progress can still arrive after onDestroyView has nulled the binding. Such updates
            // are dropped.
            val b = _binding ?: return
            b.t3Progress.progress = percent
            // The bar shows only while a load is under way. Both 0 and 100 hide it.
            b.t3Progress.visibility = if (percent in 1..99) View.VISIBLE else View.GONE
        }

        override fun onPageFinished(url: String) {
            // The finished page's own title goes to the toolbar; a page without one keeps the last.
            val b = _binding ?: return
            web?.title?.takeIf { it.isNotBlank() }?.let { b.t3Title.text = it }
        }

        /** A T3 `<input type="file">`: launches the intent the WebView built for it. */
        override fun onShowFileChooser(
            callback: ValueCallback<Array<Uri>>?,
            params: WebChromeClient.FileChooserParams?,
        ): Boolean {
            fileChooserCallback?.onReceiveValue(null) // settle any earlier request so WebView doesn't hang
            fileChooserCallback = callback
            if (params == null) return false
            val intent = params.createIntent() ?: return false
            return try {
                fileChooser.launch(intent)
                true
            } catch (_: Exception) {
                // Returning false tells the WebView this request was not handled. The callback is
                // forgotten rather than answered.
                fileChooserCallback = null
                false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentT3Binding.bind(view)

        // Let the host drop the shared view unless everything it holds is on the T3 origin.
        host.discardUnlessAllOn(::onT3)

        // Hand the shared WebView to this fragment's container.
        web = host.attach(binding.t3WebContainer, requireContext(), chrome)
        binding.btnT3Home.setOnClickListener { goHome() }
        binding.btnReload.setOnClickListener { web?.reload() }
        binding.btnOpenBrowser.setOnClickListener { openInBrowser() }
        binding.btnPasteLink.setOnClickListener { pasteLink() }

        // This may attach a fresh view and reassign web when a saved state cannot be restored.
        val newUrl = decideWhatToLoad(savedInstanceState)
        // Nothing new loaded and no T3 page to resume.
        if (newUrl == null && host.isBlank) toast(getString(R.string.t3_no_url))

        // Back pops this web level first, then navigates back to the fragment we came from.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val v = web
                    if (v != null && v.canGoBack()) v.goBack()
                    else {
                        // Disabled first, so this callback stops taking back presses once leaving
                        // has begun.
                        isEnabled = false
                        findNavController().navigateUp()
                    }
                }
            },
        )
    }

    /**
     * What to put on screen: a requested T3 URL, a restored page, or the configured T3 address.
     * Returns the URL it loaded, or null when nothing new was loaded.
     */
    private fun decideWhatToLoad(savedInstanceState: Bundle?): String? {
        // A requested URL on the T3 origin loads here; anything else goes to a browser.
        arguments?.getString(ARG_URL)?.takeIf { it.isNotBlank() }?.let { target ->
            // Consume the argument so a recreation doesn't act on it again.
            arguments?.remove(ARG_URL)
            if (T3Links.isT3Origin(requireContext(), target)) {
                host.load(target)
                return target
            }
            T3Links.openInBrowser(requireContext(), target)
        }
        // A null return skips the "no URL" toast, because host.isBlank is false here.
        if (!host.isBlank) return null                                // resuming a live session

        // Rebuild a saved page state before any load, so the page's own back-forward list comes back.
        val saved = savedInstanceState?.getBundle(STATE_PAGE)
        if (saved != null) {
            // restore returns true when the saved page came back. Otherwise, if the host dropped
            // its view, a new one is attached before the fallback load below.
            if (host.restore(saved, ::onT3)) return null
            if (host.page == null) {
                web = host.attach(binding.t3WebContainer, requireContext(), chrome)
            }
        }

        val origin = startUrl()
        // With no T3 address configured, nothing loads. The caller then shows the "no URL" toast.
        if (origin.isBlank()) return null
        host.load(origin)
        return origin
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is written only when the host actually saved something, so a restore never sees
        // an empty bundle.
        Bundle().let { if (host.save(it)) outState.putBundle(STATE_PAGE, it) }
    }

    /** Pop back to the home screen, or navigate there if it isn't on the back stack. */
    private fun goHome() {
        val nav = findNavController()
        // popBackStack returns false when home is not on the stack. Only then is a fresh copy
        // pushed.
        if (!nav.popBackStack(R.id.homeFragment, false)) {
            nav.navigate(R.id.homeFragment)
        }
    }

    /** True for a URL on the configured T3 origin. */
    private fun onT3(url: String) = T3Links.isT3Origin(requireContext(), url)

    /** The address to open: the requested URL if it is on the configured T3 origin, else the configured T3 URL. */
    private fun startUrl(): String {
        val requested = arguments?.getString(ARG_URL)
        // decideWhatToLoad removes ARG_URL once used. After that, this falls through to the
        // configured T3 URL.
        return if (requested != null && T3Links.isT3Origin(requireContext(), requested)) requested
        else Alfred.settings(requireContext()).t3Url
    }

    /** Hand the current T3 page to the system browser. */
    private fun openInBrowser() {
        val url = web?.url ?: startUrl()
        if (url.isBlank()) return toast(getString(R.string.t3_no_url))
        T3Links.openInBrowser(requireContext(), url)
    }

    /** Open a link from the clipboard, but only if it is on the configured T3 origin. */
    private fun pasteLink() {
        val clip = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val text = clip?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(requireContext())
            ?.toString()
            ?.trim()
        // The "http" prefix also admits https. This check is case-sensitive, unlike isT3Origin.
        if (text.isNullOrBlank() || !text.startsWith("http")) {
            return toast(getString(R.string.t3_paste_empty))
        }

        // Checked before the origin test, so a missing setting gets its own message rather than
        // "foreign link".
        if (Alfred.settings(requireContext()).t3Url.isBlank()) {
            return toast(getString(R.string.t3_no_url))
        }
        if (!T3Links.isT3Origin(requireContext(), text)) {
            return toast(getString(R.string.t3_paste_foreign))
        }
        host.load(text)
    }

    private fun toast(text: String) =
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    override fun onPause() {
        super.onPause()
        // Writes cookies to storage, so a logged-in T3 session outlives the process being killed
        // in the background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroyView() {
        // The chrome object is passed so the host can drop this fragment's listener along with the
        // container.
        _binding?.let { b -> host.detach(chrome, b.t3WebContainer) }
        web = null
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /** Where to load. Optional: absent means continue the T3 page that is already live. */
        const val ARG_URL = "url"

        /** Bundle key for the saved WebView state. */
        private const val STATE_PAGE = "t3_page_state"
    }
}
