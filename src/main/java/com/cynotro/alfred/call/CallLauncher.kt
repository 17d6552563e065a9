package com.cynotro.alfred.call

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * Places a phone call to a number, or opens the dialer.
 *
 * ACTION_CALL places the call immediately but needs the CALL_PHONE permission. If it's missing, or
 * the call is refused, we fall back to ACTION_DIAL, which opens the dialer pre-filled and needs no
 * permission.
 */
object CallLauncher {

    enum class Outcome { CALLED, DIALER }

    /** The ACTION_CALL intent for [number]. */
    fun callIntent(number: String): Intent =
        Intent(Intent.ACTION_CALL, telUri(number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The ACTION_DIAL intent for [number] - opens the dialer pre-filled, no call placed. */
    fun dialIntent(number: String): Intent =
        Intent(Intent.ACTION_DIAL, telUri(number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** [number], trimmed and encoded, as a `tel:` URI. */
    fun telUri(number: String): Uri = Uri.parse("tel:${Uri.encode(number.trim())}")

    /** Whether the CALL_PHONE permission is currently granted. */
    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.CALL_PHONE,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Place the call (if [immediate] and the permission is granted), else open the dialer. Returns
     * what actually happened, or null if no activity could be opened.
     */
    fun launch(context: Context, number: String, immediate: Boolean): Outcome? {
        // A direct call is tried only when both asked for and permitted; every other case goes
        // straight to the dialer.
        val tryDirect = immediate && hasCallPermission(context)
        val intent = if (tryDirect) callIntent(number) else dialIntent(number)
        return try {
            context.startActivity(intent)
            // The outcome names the intent that actually started, so a refused immediate call
            // never reports CALLED.
            if (tryDirect) Outcome.CALLED else Outcome.DIALER
        } catch (e: SecurityException) {
            // The call was refused: fall back to the dialer
            try {
                // ACTION_DIAL needs no permission, so only a missing handler can make this retry
                // fail.
                context.startActivity(dialIntent(number))
                Outcome.DIALER
            } catch (e: ActivityNotFoundException) {
                null
            }
        } catch (e: ActivityNotFoundException) {
            // Null means no installed activity handles a tel: URI at all, for either action.
            null
        }
    }
}
