package com.cynotro.alfred.update

import android.content.Context
import android.util.Log

import com.cynotro.alfred.BuildConfig
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.alfredJson
import com.cynotro.alfred.notify.Notifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException

object UpdateChecker {

    private const val TAG = "UpdateChecker"

    /** The manifest path, relative to the server base URL. */
    const val MANIFEST_PATH = "/downloads/latest.json"

    /**
     * A phone that resumes the app gets at most one check per window, not one
     * per screen-twiddle.
     */
    const val FOREGROUND_MIN_INTERVAL_MS = 10 * 60 * 1000L

    /** Lazy process-wide OkHttp client — callers never juggle one. */
    private val client: OkHttpClient by lazy { AlfredApi.defaultClient() }

    fun manifestUrl(baseUrl: String): String = AlfredApi.normalizeBase(baseUrl) + MANIFEST_PATH

    /** Absolute APK URL. The manifest carries a bare filename, so this is built from the base. */
    fun apkUrl(baseUrl: String, manifest: UpdateManifest): String =
        AlfredApi.normalizeBase(baseUrl) + "/downloads/${manifest.apk}"

    /**
     * Pure decision: given what the server offers and what this install is, say where we
     * stand.
     *
     * A sane server with nothing newer is [UpdateStatus.UpToDate]; only a strictly higher
     * [UpdateManifest.versionCode] is an offer.
     */
    fun decide(manifest: UpdateManifest, installedCode: Int = BuildConfig.VERSION_CODE): UpdateStatus =
        when {
            !manifest.isSane -> UpdateStatus.Failed("the server sent a manifest this app cannot read")
            // An equal versionCode counts as up to date.
            manifest.versionCode > installedCode -> UpdateStatus.Available(manifest)
            else -> UpdateStatus.UpToDate(BuildConfig.VERSION_NAME)
        }

    /**
     * Fetch the manifest from the chosen host and decide. Never notifies; network and URL
     * failures become an [UpdateStatus.Failed] so callers can surface *why* an update has not
     * shown up, instead of silently missing it.
     */
    suspend fun fetch(baseUrl: String): UpdateStatus = withContext(Dispatchers.IO) {
        try {
            // A malformed base URL makes url() throw IllegalArgumentException, which becomes the
            // "bad server base URL" failure.
            val request = Request.Builder().url(manifestUrl(baseUrl)).get().build()
            // use closes the response on every return path.
            client.newCall(request).execute().use { res ->
                if (!res.isSuccessful) {
                    return@withContext UpdateStatus.Failed("HTTP ${res.code} from $MANIFEST_PATH")
                }
                // Crash-free: a server that answers 200 with a non-manifest body is no update,
                // not an exception.
                val manifest = runCatching {
                    // A missing body decodes as an empty string, which fails and is reported as
                    // unreadable.
                    alfredJson.decodeFromString(UpdateManifest.serializer(), res.body?.string().orEmpty())
                }.getOrNull() ?: return@withContext UpdateStatus.Failed("unreadable $MANIFEST_PATH")
                decide(manifest)
            }
        } catch (e: IOException) {
            UpdateStatus.Failed("offline — ${e.message ?: e.javaClass.simpleName}")
        } catch (e: IllegalArgumentException) {
            UpdateStatus.Failed("bad server base URL")
        }
    }

    /**
     * Full check plus the notification. Stays silent while signed out, records the attempt
     * time, and posts the tray notification at most once per [UpdateManifest.versionCode].
     */
    suspend fun checkAndNotify(context: Context): UpdateStatus {
        val app = context.applicationContext
        val settings = Alfred.settings(app)
        // Returns without touching lastUpdateCheckAt, so a resume right after pairing is not
        // throttled.
        if (!settings.isPaired) return UpdateStatus.Unknown
        val status = fetch(settings.baseUrl)
        // Recorded even when the fetch failed, so a failing server is still throttled on resume.
        settings.lastUpdateCheckAt = System.currentTimeMillis()
        val manifest = status.available
        if (manifest == null) {
            // Clears a leftover update notification once the install has caught up. A failure
            // leaves it in place.
            if (status is UpdateStatus.UpToDate) Notifier.cancelUpdate(app)
            if (status is UpdateStatus.Failed) Log.i(TAG, "update check: ${status.reason}")
            return status
        }
        // Short-circuits, so postUpdate runs only for a version not yet notified. If posting
        // fails, the code stays unrecorded and the next check retries.
        if (settings.notifiedUpdateCode != manifest.versionCode &&
            Notifier.postUpdate(app, manifest)
        ) {
            // Only mark the version as notified once the notification was actually posted.
            settings.notifiedUpdateCode = manifest.versionCode
        }
        return status
    }

    /**
     * The lightweight foreground path: throttled to [FOREGROUND_MIN_INTERVAL_MS] so resuming the
     * app repeatedly never re-downloads the manifest, and silent when throttled.
     */
    suspend fun checkOnResume(context: Context): UpdateStatus {
        val settings = Alfred.settings(context.applicationContext)
        val sinceMs = System.currentTimeMillis() - settings.lastUpdateCheckAt
        // Zero means never checked, so the first resume always fetches. Checked 5 minutes ago
        // gives sinceMs 300000, under the 600000 window, so no request is made.
        if (settings.lastUpdateCheckAt > 0 && sinceMs < FOREGROUND_MIN_INTERVAL_MS) {
            return UpdateStatus.Unknown
        }
        return checkAndNotify(context)
    }
}
