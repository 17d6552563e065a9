package com.cynotro.alfred.admin

import android.view.View

import com.cynotro.alfred.databinding.ViewAdminStateBinding

/**
 * The shared offline + loading/error treatment for the admin screens (the
 * [com.cynotro.alfred.databinding.ViewAdminStateBinding] include). Each screen hands in its
 * gate and loadables; this renders the offline note, first-load skeleton, notice, or error card,
 * and reports whether the caller should show its content.
 */
class AdminStateViews(
    private val binding: ViewAdminStateBinding,
    onRetry: () -> Unit,
) {
    init {
        binding.adminRetry.setOnClickListener { onRetry() }
    }

    /**
     * @param notice override an empty-state message; otherwise a server 404 with no content shows
     *   the plain "isn't available on this server yet" line instead of an error card.
     * @return true when the caller should render its content (every loadable has a value and no
     *   notice was given).
     */
    fun render(gate: AdminGate, vararg loadables: Loadable<*>, notice: CharSequence? = null): Boolean {
        val error = loadables.firstNotNullOfOrNull { it.error }
        val firstLoad = loadables.any { it.isFirstLoad }
        val hasContent = loadables.all { it.value != null }

        binding.adminOffline.visibility = if (gate.offline) View.VISIBLE else View.GONE
        binding.adminSkeleton.visibility = if (firstLoad && notice == null) View.VISIBLE else View.GONE

        val empty404 = error?.takeIf {
            // A 404 becomes the plain notice only when its message is exactly this line and
            // nothing has loaded; any other 404 falls through to the error card.
            it.kind == AdminError.Kind.NOT_FOUND && it.message == AdminText.NOT_DEPLOYED && !hasContent
        }
        val effectiveNotice = notice ?: empty404?.message
        binding.adminNotice.visibility = if (effectiveNotice != null) View.VISIBLE else View.GONE
        binding.adminNotice.text = effectiveNotice?.let { AdminUi.styled(it.toString()) }

        // During a first load the skeleton stands in for the error card, and any notice hides it
        // too.
        val showError = error != null && effectiveNotice == null && !firstLoad
        binding.adminError.visibility = if (showError) View.VISIBLE else View.GONE
        error?.let {
            binding.adminErrorText.text = when (it.kind) {
                // Offline errors pass no message, so the card shows only the generic
                // could-not-load text.
                AdminError.Kind.OFFLINE -> AdminText.couldNotLoad(null)
                else -> AdminText.couldNotLoad(it.message)
            }
        }
        // Only a caller-given notice suppresses content here.
        return hasContent && notice == null
    }
}
