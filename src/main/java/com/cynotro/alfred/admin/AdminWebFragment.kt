package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentAdminWebBinding

/**
 * A hosted upstream admin page ([AdminWeb]) under the admin header. The
 * WebView itself lives in [AdminWebHost], which is attached to this screen's
 * container with the view and detached when the view is destroyed.
 */
class AdminWebFragment : AdminFragment(R.layout.fragment_admin_web), AdminWebHost.Screen {

    private var _binding: FragmentAdminWebBinding? = null
    private val binding get() = _binding!!
    private val host: AdminWebHost by viewModels()

    private val route: String
        get() = arguments?.getString(ARG_ROUTE)?.takeIf { it.isNotBlank() } ?: AdminWeb.section("")

    internal val page: WebView? get() = host.page

    private var leaving = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminWebBinding.bind(view).also {
            it.header.adminTitle.text =
                arguments?.getString(ARG_TITLE)?.takeIf { t -> t.isNotBlank() }
                    ?: getString(R.string.admin_title)
            it.header.adminUp.setOnClickListener {
                findNavController().navigateUp()
            }
            it.adminWebRetry.setOnClickListener {
                // Retry the page currently shown, falling back to the entry route.
                host.load(host.currentRoute ?: route)
            }
        }

        val settings = Alfred.settings(requireContext())
        host.attach(binding.adminWebContainer, requireContext(), this, settings.baseUrl, settings.token)

        // Back walks the WebView's own history first; at its root, back
        // leaves the admin surface.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!host.goBack()) {
                        isEnabled = false
                        findNavController().navigateUp()
                    }
                }
            },
        )

        if (host.leaveRequested) {
            // Acted on once, so a later screen on this host does not leave again.
            host.leaveRequested = false
            leave()
            return
        }

        // A blank host loads the saved inner route, accepted only under
        // /admin/, or else this screen's route.
        if (host.isBlank) {
            val saved = savedInstanceState?.getString(STATE_ROUTE)
                ?.takeIf { it.startsWith("/admin/") }
            host.load(saved ?: route)
        }
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        host.currentRoute?.let { outState.putString(STATE_ROUTE, it) }
    }

    override fun onDestroyView() {
        _binding?.let { host.detach(this, it.adminWebContainer) }
        _binding = null
        super.onDestroyView()
    }

    override fun render() {
        val b = _binding ?: return
        val phase = host.phase
        b.header.adminHeaderStatus.setText(
            if (phase == AdminWebHost.Phase.OPENING) R.string.admin_web_opening else R.string.admin_web_badge,
        )

        // The host drives phase+loading; the fragment only paints them.
        b.adminWebProgress.visibility = if (phase == AdminWebHost.Phase.OPENING ||
            (phase == AdminWebHost.Phase.SHOWN && host.loading)
        ) View.VISIBLE else View.GONE
        b.adminWebError.visibility = if (phase == AdminWebHost.Phase.FAILED) View.VISIBLE else View.GONE
        if (phase == AdminWebHost.Phase.FAILED) {
            b.adminWebErrorText.text = AdminText.couldNotLoad(host.errorDetail)
        }
    }

    override fun message(text: Int) {
        if (_binding == null) return
        snack(getString(text))
    }

    /**
     * Pops back to admin home, or navigates up when home isn't on the back
     * stack. Runs at most once, and only while the view exists.
     */
    override fun leave() {
        if (leaving) return
        if (_binding == null) return
        leaving = true
        val controller = findNavController()
        if (!controller.popBackStack(R.id.adminHomeFragment, false)) controller.navigateUp()
    }

    companion object {
        const val ARG_ROUTE = "route"
        const val ARG_TITLE = "title"

        /** Inner route under admin: `/admin/` or `/admin/people/7`. */
        private const val STATE_ROUTE = "admin_web_route"

        /** The arguments bundle that opens this screen. */
        fun args(route: String, title: String?): Bundle =
            bundleOf(ARG_ROUTE to route, ARG_TITLE to title)
    }
}
