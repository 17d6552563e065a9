package com.cynotro.alfred.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.ViewAdminHeaderBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * Shared plumbing for the admin screens: the [AdminStore], event handling that sends a demoted
 * key back to Home, snackbars, and a few convenience collectors so the screens stay about their
 * own content.
 */
abstract class AdminFragment(layoutId: Int) : Fragment(layoutId) {

    /** The shared admin store. */
    protected val store: AdminStore get() = Alfred.admin(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every admin screen installs this, so losing admin leaves the console from whichever
        // screen is showing.
        collect(store.events) { if (it is AdminEvent.LostAdmin) leaveAdmin() }
    }

    /**
     * Binds the shared header strip (back arrow + title).
     */
    protected fun bindHeader(header: ViewAdminHeaderBinding, title: Int) {
        header.adminTitle.setText(title)
        header.adminUp.setOnClickListener { findNavController().navigateUp() }
    }

    /** Collects a flow for as long as the *view* is alive (not the Fragment). */
    protected fun <T> collect(flow: Flow<T>, render: (T) -> Unit): Job =
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and each return starts a fresh collect, so render may
            // see the current value again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collect { render(it) }
            }
        }

    /**
     * Runs [block] in the view's lifecycle scope, so it is cancelled with the view.
     */
    protected fun launch(block: suspend () -> Unit): Job =
        viewLifecycleOwner.lifecycleScope.launch { block() }

    /**
     * Navigates only while still standing on [fromDestination], so a repeated tap does not
     * navigate twice.
     */
    protected fun navigate(fromDestination: Int, actionId: Int, args: Bundle? = null) {
        val nav = findNavController()
        // After the first navigation the current destination has changed, so a repeated tap is
        // dropped.
        if (nav.currentDestination?.id != fromDestination) return
        nav.navigate(actionId, args)
    }

    /** An inflater for the parent's context, for repeated list rows. */
    protected fun themed(parent: ViewGroup): LayoutInflater =
        LayoutInflater.from(parent.context)

    /** Shows a plain status line, if there is one to show. */
    protected fun snack(text: String?) {
        // A result can arrive after the view is destroyed; then nothing is shown.
        val anchor = view ?: return
        if (text.isNullOrBlank()) return
        Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Settles a mutation outcome in one place:
     *   - [AdminOutcome.Ok] → show the summary, invoke [onOk];
     *   - [AdminOutcome.NeedsConfirm] → ask for confirmation and run [retryWith] with the
     *     server's phrase, or show the server's detail when there is nothing to re-send;
     *   - [AdminOutcome.Failed] → show the error, unless the key is no longer an admin.
     */
    protected fun <T> settle(
        outcome: AdminOutcome<T>,
        retryWith: ((phrase: String) -> Unit)? = null,
        onOk: (T) -> Unit = {},
    ) {
        when (outcome) {
            is AdminOutcome.Ok -> {
                snack(outcome.summary)
                onOk(outcome.value)
            }
            is AdminOutcome.NeedsConfirm -> if (retryWith != null) {
                // The server's words, not a stored copy: this is the sentence that was actually asked.
                AdminUi.confirm(requireContext(), AdminText.serverConfirm(outcome)) {
                    // The phrase comes from this outcome, so the retry sends back exactly what the
                    // server asked for.
                    retryWith(outcome.phrase)
                }
            } else {
                snack(outcome.detail)
            }
            is AdminOutcome.Failed ->
                if (outcome.error.kind != AdminError.Kind.NOT_ADMIN) snack(outcome.error.message)
        }
    }

    /** This key is not admin any more: drop back to Home and say why. */
    private fun leaveAdmin() {
        // A fragment without an activity has no host to navigate in or show a message in.
        val activity = activity ?: return
        // Home itself stays on the stack, and every admin screen above it is removed.
        findNavController().popBackStack(R.id.homeFragment, false)
        // The message is anchored to the host rather than this view, because the pop removes this
        // fragment's view.
        activity.findViewById<View?>(R.id.nav_host)?.let {
            Snackbar.make(it, AdminText.NO_LONGER_ADMIN, Snackbar.LENGTH_SHORT).show()
        }
    }
}
