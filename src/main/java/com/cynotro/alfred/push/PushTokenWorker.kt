/*
 * Registers an FCM token with the paired server as background work. enqueue submits a one-time
 * request that carries the token, waits for AlfredWork.connected and backs off exponentially, as
 * unique work named PUSH_REGISTER. doWork reads the token and the current endpoint from settings,
 * then hands them to registerOnce. Only an Ok result is written to the PushRegistry, while
 * Offline, 5xx and 429 results return retry so WorkManager runs the work again.
 */
package com.cynotro.alfred.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.work.AlfredWork
import java.util.concurrent.TimeUnit

/**
 * Registers an FCM token with the paired server in the background, skipping
 * tokens the [PushRegistry] already remembers.
 */
class PushTokenWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A request without a token ends as success, so it is never retried.
        val token = inputData.getString(KEY_TOKEN) ?: return Result.success()
        val appContext = applicationContext
        val settings = Alfred.settings(appContext)
        val endpoint = settings.endpoint()
        return registerOnce(
            fcmToken = token,
            paired = settings.isPaired,
            baseUrl = endpoint.baseUrl,
            bearer = endpoint.token,
            registry = PushRegistry.get(appContext),
            api = { Alfred.api(appContext) },
        )
    }

    companion object {
        const val KEY_TOKEN = "fcm_token"

        /**
         * The api lambda is called only after the pairing, blank-token and registry checks pass,
         * so skipped runs never reach the client.
         */
        internal suspend fun registerOnce(
            fcmToken: String,
            paired: Boolean,
            baseUrl: String,
            bearer: String?,
            registry: PushRegistry,
            api: () -> AlfredApi,
        ): Result {
            if (!paired || fcmToken.isBlank()) return Result.success()
            // The registry key covers baseUrl, bearer and token, so re-pairing with a new bearer
            // registers the same token again; an unchanged triple is skipped for 24 hours.
            if (registry.isRegistered(baseUrl, bearer, fcmToken)) return Result.success()
            return when (val result = api().registerPush(fcmToken)) {
                is ApiResult.Ok -> {
                    // Stored only on Ok, stamped with the current clock.
                    registry.remember(baseUrl, bearer, fcmToken)
                    Result.success()
                }
                is ApiResult.Offline -> Result.retry()
                // Server errors and rate limiting are retried; other client errors are final.
                is ApiResult.Failure ->
                    if (result.code >= 500 || result.code == 429) Result.retry() else Result.success()
                is ApiResult.NotModified -> Result.success()
            }
        }

        fun request(fcmToken: String): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<PushTokenWorker>()
                .setInputData(workDataOf(KEY_TOKEN to fcmToken))
                .setConstraints(AlfredWork.connected)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    AlfredWork.backoffSeconds(),
                    TimeUnit.SECONDS,
                )
                .build()

        /**
         * REPLACE cancels any pending registration so the newest token wins, while KEEP leaves
         * existing queued or running work and drops this request.
         */
        fun enqueue(context: Context, fcmToken: String, replace: Boolean) {
            AlfredWork.manager(context).enqueueUniqueWork(
                AlfredWork.PUSH_REGISTER,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request(fcmToken),
            )
        }
    }
}
