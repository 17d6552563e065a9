package com.cynotro.alfred.settings

import android.content.Context
import com.cynotro.alfred.update.UpdateChecker
import com.cynotro.alfred.update.UpdateStatus

/** Check for an update and show the result. If the caller asked, follow up by installing an available update. */
internal suspend fun runUpdateCheck(context: Context, fragment: SettingsFragment, thenInstall: Boolean) {
    val status = UpdateChecker.checkAndNotify(context)
    // The view may be gone once the check returns. In that case nothing is shown and no install
    // starts.
    if (fragment._binding == null) return
    fragment.setUpdate(status)
    if (thenInstall && status is UpdateStatus.Available) fragment.installUpdate()
}
