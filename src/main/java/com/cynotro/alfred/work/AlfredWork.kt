package com.cynotro.alfred.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * The one place the app decides *when something is allowed to spend the radio*.
 *
 * Every request built here is gated only on a connected network — there is no
 * BATTERY_NOT_LOW / DEVICE_IDLE / STORAGE constraint — and retries with
 * EXPONENTIAL backoff off [backoffSeconds].
 *
 *   - urgent        -- [expedited]
 *   - one-off       -- [oneTime], [runWhenConnected]
 *   - repeating     -- [periodic], [runPeriodically]
 */
object AlfredWork {

    /** Unique work names. */
    const val OUTBOX_DRAIN = "alfred-outbox-drain"
    /**
     * These names are unique-work keys, and enqueued work outlives the process. Renaming one
     * leaves work queued under the old name running until it is cancelled by that old name.
     */
    const val BRIEFING_POLL = "alfred-briefing-poll"
    /**
     * Kept apart from BRIEFING_POLL so an immediate run and the repeating poll never share one
     * unique name. With the default KEEP policy, a request for a name that still has pending work
     * is dropped.
     */
    const val BRIEFING_NOW = "alfred-briefing-now"
    const val PUSH_REGISTER = "alfred-push-register"

    /** How long to wait before retrying. EXPONENTIAL off this (30s, 60s, 120s…). */
    private const val BACKOFF_SECONDS = 30L

    /** WorkManager's floor for a periodic request. Asking for less is silently raised. */
    val MIN_PERIOD_MINUTES: Long = 15

    /** Requires a connected network. */
    val connected: Constraints
        get() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * Public because the public inline builders call it, and a public inline function may only
     * reach public members. The same rule keeps connected and backoffSeconds() public while
     * BACKOFF_SECONDS stays private. Going through applicationContext means passing an Activity or
     * Service yields the same process-wide instance.
     */
    fun manager(context: Context): WorkManager =
        WorkManager.getInstance(context.applicationContext)

    /** Enqueue (or join) a named, network-gated chain. */
    inline fun <reified W : ListenableWorker> runWhenConnected(
        context: Context,
        name: String,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP,
    ): Operation =
        manager(context).enqueueUniqueWork(
            name,
            policy,
            OneTimeWorkRequestBuilder<W>()
                .setConstraints(connected)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    backoffSeconds(),
                    TimeUnit.SECONDS,
                )
                .build(),
        )

    /**
     * Enqueue (or join) a named, network-gated, repeating chain. The period is never
     * below [MIN_PERIOD_MINUTES].
     */
    inline fun <reified W : ListenableWorker> runPeriodically(
        context: Context,
        name: String,
        minutes: Long = MIN_PERIOD_MINUTES,
        policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP,
    ): Operation =
        manager(context).enqueueUniquePeriodicWork(
            name,
            policy,
            PeriodicWorkRequestBuilder<W>(
                max(minutes, MIN_PERIOD_MINUTES),
                TimeUnit.MINUTES,
            )
                .setConstraints(connected)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    backoffSeconds(),
                    TimeUnit.SECONDS,
                )
                .build(),
        )

    /**
     * Cancels whatever chain sits under [name], one-time or periodic. Pass the same constant used
     * to enqueue it, since a different string leaves that work queued.
     */
    fun cancel(context: Context, name: String): Operation =
        manager(context).cancelUniqueWork(name)

    // -- Request builders ----------------------------------------------------
    //
    // Every builder below sets the same network gate and the same backoff curve.

    /** A network-gated one-time request with the standard backoff. */
    inline fun <reified W : ListenableWorker> oneTime(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<W>()
            .setConstraints(connected)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                backoffSeconds(),
                TimeUnit.SECONDS,
            )
            .build()

    /**
     * An urgent one-time request, marked expedited so the system may start it at
     * once ([OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST] means a device
     * whose expedited quota is spent runs it as ordinary work instead).
     */
    inline fun <reified W : ListenableWorker> expedited(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<W>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(connected)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                backoffSeconds(),
                TimeUnit.SECONDS,
            )
            .build()

    /** A network-gated periodic request; the period is raised to at least [MIN_PERIOD_MINUTES]. */
    inline fun <reified W : ListenableWorker> periodic(minutes: Long = MIN_PERIOD_MINUTES): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<W>(
            max(minutes, MIN_PERIOD_MINUTES),
            TimeUnit.MINUTES,
        )
            .setConstraints(connected)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                backoffSeconds(),
                TimeUnit.SECONDS,
            )
            .build()

    /** The retry delay every builder above uses, in seconds. */
    fun backoffSeconds(): Long = BACKOFF_SECONDS
}
