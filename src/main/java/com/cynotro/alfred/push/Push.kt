package com.cynotro.alfred.push

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.work.AlfredWork
import com.cynotro.alfred.work.BriefingWorker
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * FCM client lifecycle. A push only wakes the ordinary briefing poll; when
 * anything goes wrong with FCM the app falls back to polling only.
 */
object Push {

    private const val TAG = "AlfredPush"

    /**
     * Initialise the FCM component from baked-in config. Returns false when
     * [config] is incomplete or Firebase refuses to start, true otherwise.
     * Safe to call on every app start.
     */
    fun init(context: Context, config: PushConfig = PushConfig.fromBuildConfig()): Boolean {
        if (!config.isConfigured) return false
        return try {
            val app = context.applicationContext
            // Firebase is initialised only when no app exists yet, which is what makes repeated
            // calls on every start harmless.
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app, config.options())
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Firebase init failed (${e.javaClass.simpleName}); polling only")
            false
        }
    }

    /** Whether a Firebase app is live. */
    fun isOn(context: Context): Boolean =
        runCatching { FirebaseApp.getApps(context.applicationContext).isNotEmpty() }
            .getOrDefault(false)

    /**
     * Fetch the FCM token and make sure the backend holds it. Does nothing
     * while unpaired or when Firebase can't be initialised. Registration is
     * only enqueued when the [PushRegistry] doesn't already hold this token
     * for the current endpoint. Failures are logged and polling carries on.
     */
    fun syncToken(context: Context) {
        val app = context.applicationContext
        val settings = Alfred.settings(app)
        // The pairing check runs first, so an unpaired app never starts Firebase.
        if (!settings.isPaired || !init(app)) return
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    val endpoint = settings.endpoint()
                    val registry = PushRegistry.get(app)
                    if (!registry.isRegistered(endpoint.baseUrl, endpoint.token, token)) {
                        // Passes false here, where a rotated token from onNewToken passes true.
                        PushTokenWorker.enqueue(app, token, false)
                    }
                }
                .addOnFailureListener { t ->
                    Log.w(TAG, "no FCM token (${t.javaClass.simpleName}); polling only")
                }
        }.onFailure { t ->
            Log.w(TAG, "FCM unavailable (${t.javaClass.simpleName}); polling only")
        }
    }

    /** FCM rotated the token. Register it if paired. */
    fun onNewToken(context: Context, token: String) {
        if (!Alfred.settings(context).isPaired) return
        // There is no registry check: every rotated token is enqueued while paired.
        PushTokenWorker.enqueue(context.applicationContext, token, true)
    }

    /**
     * A data message arrived. For a wake that parses, runs the ordinary poll.
     * Anything that doesn't parse is inert.
     *
     * Returns whether a poll was requested.
     */
    fun onMessage(context: Context, data: Map<String, String?>): Boolean =
        handle(data, Alfred.settings(context).isPaired) { pollNow(context) }

    /**
     * The guard and the act, separated from the app state so tests can drive
     * them as pure functions. Unpaired, or a message that doesn't parse as a
     * [PushWake], means no poll.
     */
    internal fun handle(
        data: Map<String, String?>,
        paired: Boolean,
        poll: () -> Unit,
    ): Boolean {
        if (!paired) return false
        // Only whether the message parses matters. The parsed wake itself is not used.
        if (PushWake.parse(data) == null) return false
        poll()
        return true
    }

    /**
     * Run the briefing poller once, now, as expedited work (falling back to
     * regular work when out of quota) on a connected network.
     */
    fun pollNow(context: Context) {
        // Under one unique name with APPEND_OR_REPLACE, repeated pushes queue behind a pending
        // poll instead of running side by side. A failed or cancelled chain is replaced.
        AlfredWork.manager(context).enqueueUniqueWork(
            AlfredWork.BRIEFING_NOW,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(BriefingWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(AlfredWork.connected)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    AlfredWork.backoffSeconds(),
                    TimeUnit.SECONDS,
                )
                .build(),
        )
    }

    /**
     * Push teardown on disconnect: forget the registered token and, when the
     * endpoint still has a credential, unregister from the backend
     * asynchronously on the app scope.
     */
    fun onUnpair(context: Context) {
        val app = context.applicationContext
        // The local token is forgotten before any backend call, so it is cleared even when
        // unregistering fails or is skipped.
        PushRegistry.get(app).forget()

        val endpoint = Alfred.settings(app).endpoint()
        // Without a credential there is nothing to unregister.
        if (endpoint.token.isNullOrBlank()) return
        Alfred.appScope.launch { unregister(AlfredApi({ endpoint })) }
    }

    /** Best-effort backend unregister; failures are only logged. */
    internal suspend fun unregister(api: AlfredApi) {
        runCatching { api.unregisterPush() }
            .onFailure { t ->
                Log.w(TAG, "push unregister failed (${t.javaClass.simpleName})")
            }
    }
}
