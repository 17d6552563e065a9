/*
 * Runs the settings screen and the flows that start from it. onViewCreated binds the views and
 * renders the stored base URL, the server config and the last update result. It wires the buttons,
 * starts outbox observation and a config refresh, and finally acts once on any request passed in
 * the arguments. Pairing goes from a link, pasted text or a typed code, to review, then a confirm
 * dialog, then either applyPairLink or claim. The fields _binding, pairDialog, downloading and
 * update are shared with helpers run after suspension, so those helpers read _binding and stop on
 * null. View work runs on the view's scope, outbox and update work on the fragment's scope, and
 * claiming and note clearing on the app scope.
 */
package com.cynotro.alfred.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.BuildConfig
import com.cynotro.alfred.R
import com.cynotro.alfred.admin.AdminWebProfile
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.PairCode
import com.cynotro.alfred.data.PairLink
import com.cynotro.alfred.data.Pairing
import com.cynotro.alfred.data.ServerUrl
import com.cynotro.alfred.databinding.FragmentSettingsBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.Health
import com.cynotro.alfred.net.PairClaim
import com.cynotro.alfred.push.Push
import com.cynotro.alfred.quicknotes.QuickNotesStore
import com.cynotro.alfred.update.UpdateStatus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * Settings: server base URL and token, pairing by link or one-time code, connection test,
 * unpair, the server's config, the outbox sync line, and app updates.
 *
 * Opened with [argsFor] it reviews a pairing link, with [enterCodeArgs] it asks for a code, and
 * with [installArgs] it checks for an update and installs it.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * Valid only between onViewCreated and onDestroyView. Code that can run after a suspension or
     * from a callback reads _binding and bails out on null.
     */
    internal var _binding: FragmentSettingsBinding? = null
    /**
     * Throws once the view is gone, so it is used only in code that runs synchronously while the
     * view exists.
     */
    private val binding get() = _binding!!

    /** The pairing dialog on screen, if any; dismissed with the view. */
    internal var pairDialog: AlertDialog? = null

    /** True while an update download runs, so a second tap starts no second one. */
    internal var downloading = false

    /** The last update check's result; [installUpdate] installs what it offers. */
    private var update: UpdateStatus = UpdateStatus.Unknown

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentSettingsBinding.bind(view)
        val ctx = requireContext()
        // The same settings object is captured by every handler below. Each handler reads its
        // values when tapped, not when wired.
        val settings = Alfred.settings(ctx)

        binding.settingsBack.setOnClickListener { findNavController().navigateUp() }
        binding.aboutLine.text = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        renderFields(settings)
        renderServerConfig(settings)
        // The update field outlives the view, so a recreated view shows the last check's result
        // without checking again.
        setUpdate(update)

        binding.btnSave.setOnClickListener { save(settings) }
        binding.btnTestConnection.setOnClickListener {
            binding.testResult.setText(R.string.settings_testing)
            // The result line reads "testing" at once. The check itself is cancelled if the view
            // is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch { testConnection(Alfred.api(ctx)) }
        }
        binding.btnUnpair.setOnClickListener { unpair(settings) }
        binding.btnPastePairLink.setOnClickListener { pastePairLink(settings) }
        binding.btnEnterPairCode.setOnClickListener { enterCode(settings) }
        binding.btnPairingDocs.setOnClickListener { openPairingDocs() }

        val outbox = Alfred.outbox(ctx)
        binding.btnSyncRetry.setOnClickListener {
            // Uses the fragment's scope, not the view's, so a retry keeps running through a view
            // recreation while the fragment lives.
            lifecycleScope.launch { retryFailedAndRefresh(outbox, this@SettingsFragment) }
        }
        binding.btnSyncDiscard.setOnClickListener {
            lifecycleScope.launch { discardFailedAndRefresh(outbox, this@SettingsFragment) }
        }
        viewLifecycleOwner.lifecycleScope.launch { loadAndObserveOutbox(outbox, this@SettingsFragment) }
        // The config refresh is called with false here and with true after a pairing is applied.
        viewLifecycleOwner.lifecycleScope.launch { refreshServerConfig(ctx, false) }

        binding.btnCheckUpdates.setOnClickListener { checkForUpdate(thenInstall = false) }
        binding.btnInstallUpdate.setOnClickListener { installUpdate() }

        // Each request in the arguments runs once, not again when the view comes back.
        val args = arguments ?: return
        when {
            // argsFor writes all three keys even when their values are null, so any one key being
            // present means a link. Only the first matching request runs. For example, a bundle
            // with a link and enter_code only reviews the link.
            args.containsKey(ARG_LINK_CODE) || args.containsKey(ARG_LINK_TOKEN) || args.containsKey(ARG_LINK_BASE) -> {
                val link = PairLink(
                    token = args.getString(ARG_LINK_TOKEN),
                    baseUrl = args.getString(ARG_LINK_BASE),
                    code = args.getString(ARG_LINK_CODE),
                )
                review(settings, link)
            }
            args.getBoolean(ARG_ENTER_CODE) -> enterCode(settings)
            args.containsKey(ARG_INSTALL_VERSION) -> checkForUpdate(thenInstall = true)
        }
        // Removing the keys from the fragment's own arguments is what keeps a view recreated from
        // the back stack from repeating the request.
        listOf(ARG_LINK_TOKEN, ARG_LINK_BASE, ARG_LINK_CODE, ARG_ENTER_CODE, ARG_INSTALL_VERSION).forEach(args::remove)
    }

    override fun onDestroyView() {
        // The dialog's buttons update this view, so it must not outlive it.
        pairDialog?.dismiss()
        pairDialog = null
        // Cleared so that later async callbacks see null instead of a detached view.
        _binding = null
        super.onDestroyView()
    }

    /** Base URL as stored; the token is never shown, only whether one is held. */
    private fun renderFields(settings: AlfredSettings) {
        binding.inputBaseUrl.setText(settings.baseUrl)
        // Clearing the token field on each render means a typed token does not stay on screen
        // after it is saved.
        binding.inputToken.text = null
        binding.layoutBaseUrl.error = null
        binding.tokenHelp.text = buildString {
            append(getString(if (settings.isPaired) R.string.settings_token_hidden else R.string.settings_token_help))
            if (settings.secureStorageUnavailable) append("\n").append(getString(R.string.settings_secure_storage_unavailable))
        }
    }

    /** The config line: what the server told this app about itself. */
    internal fun renderServerConfig(settings: AlfredSettings) {
        // Also reached from async config refreshes, so it returns when there is no view.
        val b = _binding ?: return
        val config = settings.config
        val unset = getString(R.string.settings_from_alfred_unset)
        b.serverConfig.text = buildString {
            appendLine(getString(R.string.settings_from_alfred_title))
            if (config == null) {
                append(getString(R.string.settings_from_alfred_none))
            } else {
                appendLine(
                    getString(
                        R.string.settings_from_alfred,
                        config.assistantName,
                        config.voiceNumberDisplay ?: config.voiceNumber ?: unset,
                        config.timezone ?: unset,
                        config.usableT3Url ?: unset,
                    )
                )
                append(getString(R.string.settings_from_alfred_note))
            }
        }
    }

    /** One health line's verdict. */
    internal fun describe(result: ApiResult<Health>): String = when (result) {
        is ApiResult.Ok -> if (result.value.ok) "OK" else "DEGRADED ${result.value.failing.joinToString()}".trim()
        is ApiResult.NotModified -> "OK"
        is ApiResult.Offline -> "unreachable — ${result.cause}"
        is ApiResult.Failure -> "HTTP ${result.code} ${result.error ?: ""}".trim()
    }

    /** Save the typed base URL and token, as [Pairing.check] allows. */
    private fun save(settings: AlfredSettings) {
        // The current state is rebuilt from stored values on every save, not kept from when the
        // screen opened.
        val current = Pairing.Current(settings.baseUrl, settings.isPaired)
        // A Refused review only marks the URL field; nothing is stored.
        when (val review = Pairing.check(binding.inputBaseUrl.text.toString(), binding.inputToken.text?.toString(), current)) {
            is Pairing.Review.Refused -> binding.layoutBaseUrl.error = getString(refusal(review.problem, R.string.settings_error_bad_base_url, R.string.settings_error_new_server))
            is Pairing.Review.Apply -> applyReview(settings, review, R.string.settings_saved)
        }
    }

    /** Apply a reviewed pairing and show it. */
    internal fun applyPairLink(settings: AlfredSettings, review: Pairing.Review.Apply) {
        applyReview(settings, review, R.string.settings_pair_link_applied)
    }

    private fun applyReview(settings: AlfredSettings, review: Pairing.Review.Apply, message: Int) {
        // Stored first, then shown: renderFields redraws from the updated settings and clears the
        // typed token.
        settings.apply(review)
        val ctx = requireContext()
        renderFields(settings)
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        // The admin refresh starts only after the config refresh returns. Both stop if the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            refreshServerConfig(ctx, true)
            refreshAdmin(Alfred.admin(ctx))
        }
    }

    /** Forget the token and everything that belonged to it. */
    private fun unpair(settings: AlfredSettings) {
        // The application context outlives this fragment, which the app-scope launch below needs.
        val app = requireContext().applicationContext
        // Captured before settings.unpair, so the web profile is forgotten for the server this
        // device was paired with.
        val baseUrl = settings.baseUrl
        // Push reads the token to unregister, so it goes first.
        Push.onUnpair(app)
        settings.unpair()
        Alfred.admin(app).forget()
        AdminWebProfile.forget(baseUrl)
        // The app scope lets clearing the notes finish even if the user leaves the screen.
        Alfred.appScope.launch { forgetNotes(QuickNotesStore.get(app)) }
        renderFields(settings)
        binding.testResult.text = null
    }

    private fun pastePairLink(settings: AlfredSettings) {
        // A missing clipboard service or an empty clip both fall through to the "bad link" toast.
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Only the first item is read; coerceToText turns a non-text item, such as a URI, into
        // text.
        val text = cm?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        val link = PairLink.parse(text)
        if (link == null) {
            Toast.makeText(requireContext(), R.string.settings_pair_link_bad, Toast.LENGTH_LONG).show()
            return
        }
        review(settings, link)
    }

    /** Ask for a one-time code; it pairs with the server in the base URL field. */
    private fun enterCode(settings: AlfredSettings) {
        val input = EditText(requireContext()).apply {
            id = R.id.input_pair_code
            setHint(R.string.pair_code_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        // At most one pairing dialog is on screen at a time; a newer one replaces the older.
        pairDialog?.dismiss()
        pairDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.pair_code_title)
            .setMessage(R.string.pair_code_message)
            .setView(input)
            .setPositiveButton(R.string.pair_code_next) { _, _ ->
                val code = PairCode.normalize(input.text.toString())
                // A null from normalize means the input is not a code, and no review happens.
                if (code == null) {
                    Toast.makeText(requireContext(), PairClaim.NOT_A_CODE, Toast.LENGTH_LONG).show()
                } else {
                    // Uses the URL as currently typed, not the stored one. A blank field becomes
                    // null, leaving the choice of server to the review.
                    val base = _binding?.inputBaseUrl?.text?.toString()?.takeIf { it.isNotBlank() }
                    review(settings, PairLink(token = null, baseUrl = base, code = code))
                }
            }
            .setNegativeButton(R.string.pair_confirm_cancel, null)
            .show()
    }

    /** Review a link against the stored settings, then confirm before anything changes. */
    private fun review(settings: AlfredSettings, link: PairLink) {
        // Review is judged against what is stored, not what is typed in the fields.
        val review = Pairing.review(link, Pairing.Current(settings.baseUrl, settings.isPaired))
        pairDialog?.dismiss()
        if (review is Pairing.Review.Refused) {
            pairDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.pair_refused_title)
                .setMessage(refusal(review.problem, R.string.pair_refused_base, R.string.pair_refused_no_token))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // Any review that is not Refused is handled as Apply from here on.
        review as Pairing.Review.Apply
        // For example: a code gives the from-code line. No token with an existing pairing gives
        // "kept". No token and no pairing gives no line. A token with a pairing gives "replaced",
        // and a token without one gives "new".
        val tokenLine = when {
            review.code != null -> R.string.pair_confirm_token_from_code
            review.token == null -> if (settings.isPaired) R.string.pair_confirm_token_kept else null
            settings.isPaired -> R.string.pair_confirm_token_replaced
            else -> R.string.pair_confirm_token_new
        }
        val message = buildString {
            appendLine(getString(R.string.pair_confirm_server, review.baseOrigin))
            // Falls back to the raw stored URL when no origin can be derived from it.
            if (review.serverChanged) appendLine(getString(R.string.pair_confirm_was, ServerUrl.origin(settings.baseUrl) ?: settings.baseUrl))
            tokenLine?.let { appendLine(getString(it)) }
            append(getString(if (review.serverChanged) R.string.pair_confirm_warning_new else R.string.pair_confirm_warning))
        }
        pairDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (review.serverChanged) R.string.pair_confirm_title_new else R.string.pair_confirm_title)
            .setMessage(message)
            .setPositiveButton(R.string.pair_confirm_ok) { _, _ ->
                val code = review.code
                // A link carrying a token applies at once; a code must first be claimed from the
                // server.
                if (code == null) applyPairLink(settings, review) else claim(settings, review, code)
            }
            .setNegativeButton(R.string.pair_confirm_cancel, null)
            .show()
    }

    /** Redeem the code at the server the review names; the result is kept even if the view goes. */
    private fun claim(settings: AlfredSettings, review: Pairing.Review.Apply, code: String) {
        // Cannot be cancelled, and is stored as pairDialog, so leaving the screen still dismisses
        // it.
        val claiming = MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.pair_code_claiming)
            .setCancelable(false)
            .show()
        pairDialog = claiming
        // Talks to the server the review names, with no token, independently of what is stored.
        val api = AlfredApi(baseUrl = { review.baseUrl }, token = { null })
        // The app scope lets the claim finish without the view. finally dismisses the progress
        // dialog on success, failure or cancellation.
        Alfred.appScope.launch {
            try {
                claimAndApply(api, code, settings, review)
            } finally {
                claiming.dismiss()
            }
        }
    }

    /**
     * The caller supplies its own strings, so save and review word the same problem differently.
     */
    private fun refusal(problem: Pairing.Problem, badBase: Int, noToken: Int): Int = when (problem) {
        Pairing.Problem.BAD_BASE_URL -> badBase
        Pairing.Problem.NEW_SERVER_NEEDS_TOKEN -> noToken
    }

    private fun openPairingDocs() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_pairing_docs_url)))
        // A missing browser shows up as a failure here and becomes a toast instead of a crash.
        runCatching { startActivity(intent) }
            .onFailure { Toast.makeText(requireContext(), R.string.t3_no_browser, Toast.LENGTH_SHORT).show() }
    }

    /** Offer to drop the notice about the set-aside outbox file [name]. */
    internal fun confirmDismissQuarantine(name: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.outbox_quarantined_title)
            .setMessage(getString(R.string.outbox_quarantined_body, name))
            .setPositiveButton(R.string.outbox_quarantined_dismiss) { _, _ ->
                lifecycleScope.launch { dismissQuarantine() }
            }
            .setNegativeButton(R.string.outbox_quarantined_keep, null)
            .show()
    }

    private fun checkForUpdate(thenInstall: Boolean) {
        binding.updateLine.setText(R.string.settings_updates_checking)
        val ctx = requireContext().applicationContext
        // Launched on the fragment's scope. The helper receives the fragment so it can report back
        // through setUpdate.
        lifecycleScope.launch { runUpdateCheck(ctx, this@SettingsFragment, thenInstall) }
    }

    /** Show an update check's result; the install button only while one is offered. */
    internal fun setUpdate(status: UpdateStatus) {
        // Stored before the view check, so a result arriving without a view is still shown when
        // the view comes back.
        update = status
        val b = _binding ?: return
        b.updateLine.text = when (status) {
            is UpdateStatus.Available -> getString(R.string.settings_updates_available, status.manifest.versionName)
            is UpdateStatus.UpToDate -> getString(R.string.settings_updates_uptodate, status.versionName)
            is UpdateStatus.Failed -> getString(R.string.settings_updates_failed, status.reason)
            UpdateStatus.Unknown -> getString(R.string.settings_updates_unknown)
        }
        b.btnInstallUpdate.visibility = if (status is UpdateStatus.Available) View.VISIBLE else View.GONE
    }

    /** Download and install the offered update; first asks for the install permission if needed. */
    internal fun installUpdate() {
        // Does nothing until a check has offered an update.
        val manifest = update.available ?: return
        if (downloading) return
        val app = requireContext().applicationContext
        // Without install permission, this only opens the per-app permission screen. The user must
        // tap Install again once it is granted. A missing settings screen is swallowed.
        if (!app.packageManager.canRequestPackageInstalls()) {
            binding.updateLine.setText(R.string.settings_updates_allow_installs)
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")))
            }
            return
        }
        // The flag and the disabled button are both set before the download launches, so a second
        // tap in between starts nothing.
        downloading = true
        binding.btnInstallUpdate.isEnabled = false
        binding.updateLine.text = getString(R.string.settings_updates_downloading, manifest.versionName, 0)
        // The base URL is read at tap time and passed to the download along with the offered
        // manifest.
        val baseUrl = Alfred.settings(app).baseUrl
        lifecycleScope.launch { installUpdate(app, baseUrl, manifest) }
    }

    companion object {
        /**
         * These keys are also what onViewCreated removes after acting, so argsFor, enterCodeArgs
         * and installArgs only take effect once per bundle.
         */
        private const val ARG_LINK_TOKEN = "pair_token"
        private const val ARG_LINK_BASE = "pair_base"
        private const val ARG_LINK_CODE = "pair_code"
        private const val ARG_ENTER_CODE = "enter_code"
        private const val ARG_INSTALL_VERSION = "install_version"

        /** Open settings to review and apply [link]. */
        fun argsFor(link: PairLink): Bundle = bundleOf(
            ARG_LINK_TOKEN to link.token,
            ARG_LINK_BASE to link.baseUrl,
            ARG_LINK_CODE to link.code,
        )

        /** Open settings straight into the pair-code dialog. */
        fun enterCodeArgs(): Bundle = bundleOf(ARG_ENTER_CODE to true)

        /** Open settings to check for an update and install it ([versionCode] is the one offered). */
        fun installArgs(versionCode: Int): Bundle = bundleOf(ARG_INSTALL_VERSION to versionCode)
    }
}
