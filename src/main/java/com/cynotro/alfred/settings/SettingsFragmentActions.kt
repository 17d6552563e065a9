/*
 * Extension functions on SettingsFragment that run the settings screen's suspend actions: claiming
 * a pair code, clearing notes and the outbox quarantine, refreshing admin data and server config,
 * installing an update, and testing the connection. Each method does its network or storage work
 * first. Only then does it read _binding, and it returns early or skips UI work when the view is
 * gone. installUpdate also resets the fragment's downloading flag and re-enables the install
 * button after the download ends, whatever the outcome.
 */
package com.cynotro.alfred.settings

import android.content.Context
import com.cynotro.alfred.R
import com.cynotro.alfred.admin.AdminStore
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.Pairing
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.PairClaim
import com.cynotro.alfred.net.PairClaimOutcome
import com.cynotro.alfred.quicknotes.QuickNotesStore
import com.cynotro.alfred.update.UpdateInstaller
import com.cynotro.alfred.update.UpdateManifest
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Exchanges the pair code for a token. A claimed token is saved even when the
 * view is gone; with the view alive it goes through [applyPairLink]. A failure
 * is only shown while [_binding] is alive. */
internal suspend fun SettingsFragment.claimAndApply(
    api: AlfredApi,
    code: String,
    settings: AlfredSettings,
    review: Pairing.Review.Apply
) {
    // PairClaim.outcome reduces the raw claim result to Claimed or Failed, and the when handles
    // just those two. Both Claimed paths apply a review copy that carries the new token with code
    // set to null.
    when (val outcome = PairClaim.outcome(api.claimPair(code))) {
        is PairClaimOutcome.Claimed -> {
            if (_binding == null) settings.apply(review.copy(token = outcome.token, code = null))
            else applyPairLink(settings, review.copy(token = outcome.token, code = null))
        }
        is PairClaimOutcome.Failed -> {
            if (_binding != null) {
                // The built dialog is assigned to pairDialog, replacing any earlier reference held
                // there.
                pairDialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.pair_code_failed_title)
                    .setMessage(outcome.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}

internal suspend fun SettingsFragment.forgetNotes(notes: QuickNotesStore) {
    notes.forget()
}

internal suspend fun SettingsFragment.dismissQuarantine() {
    Alfred.outbox(requireContext()).dismissQuarantine()
}

internal suspend fun SettingsFragment.refreshAdmin(admin: AdminStore) {
    admin.refreshMe(true)
}

/**
 * Download (progress on the status line), then hand the file to the system
 * installer. The progress callback resolves the binding at call time, never
 * captured.
 */
internal suspend fun SettingsFragment.installUpdate(
    app: Context,
    baseUrl: String,
    manifest: UpdateManifest
) {
    val download = UpdateInstaller.download(
        app,
        baseUrl,
        manifest
    ) { percent ->
        _binding?.updateLine?.apply {
            // post runs the text change on the view's own thread. The binding is looked up again
            // on every progress call, so callbacks after the view is destroyed do nothing.
            post {
                text = context.getString(
                    R.string.settings_updates_downloading,
                    manifest.versionName,
                    percent
                )
            }
        }
    }
    // Cleared before the binding check, so the flag resets even when the view no longer exists.
    downloading = false
    val b = _binding ?: return
    b.btnInstallUpdate.isEnabled = true
    when (download) {
        is UpdateInstaller.Download.Ready -> {
            b.updateLine.setText(R.string.settings_updates_installing)
            // The install intent targets the downloaded file. It is started only while the view is
            // alive.
            startActivity(UpdateInstaller.installIntent(app, download.file))
        }
        is UpdateInstaller.Download.Failed -> {
            b.updateLine.text =
                getString(R.string.settings_updates_download_failed, download.reason)
        }
    }
}

/** Refreshes the server config, then renders the stored settings. */
internal suspend fun SettingsFragment.refreshServerConfig(context: Context, force: Boolean) {
    Alfred.refreshConfig(context, force)
    // Settings are read only after refreshConfig finishes, so rendering sees the state it left.
    renderServerConfig(Alfred.settings(context))
}

internal suspend fun SettingsFragment.testConnection(api: AlfredApi) {
    // The three requests run one after another, each awaited in turn. All results are gathered
    // before the binding is checked.
    val todo = api.todoHealth()
    val actions = api.actionsHealth()
    val tokenCheck = api.todos(
        "open"
    )
    val b = _binding ?: return
    b.testResult.text = buildString {
        appendLine(
            "/todo/healthz  ${describe(todo)}"
        )
        appendLine(
            "/actions/healthz  ${describe(actions)}"
        )
        append(
            "token           " + when (tokenCheck) {
                is ApiResult.Ok -> "OK — ${tokenCheck.value.todos.size} todos"
                is ApiResult.NotModified -> "OK — not modified"
                is ApiResult.Failure -> when {
                    // A 401 gets its own hint to pair again. Other failures show the HTTP code and
                    // the error text, or nothing after the code when the error is null.
                    tokenCheck.isUnauthorized -> "REJECTED (401) — pair again"
                    else -> "HTTP ${tokenCheck.code} ${tokenCheck.error ?: ""}"
                }
                else -> "unreachable"
            }
        )
    }
}
