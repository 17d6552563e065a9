package com.cynotro.alfred.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import com.cynotro.alfred.admin.AdminStore
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.ClientConfig
import com.cynotro.alfred.work.AlfredWork
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A tiny service locator. Construction goes through here so it happens exactly once per process
 * and every screen shares the same instances.
 */
object Alfred {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; nothing here ever
     * cancels this scope.
     */
    val appScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    fun settings(context: Context): AlfredSettings = AlfredSettings.get(context)

    @Volatile private var apiInstance: AlfredApi? = null

    /**
     * The one API client for the process. The endpoint is read from the settings through a
     * reference, so switching servers needs no new client.
     */
    fun api(context: Context): AlfredApi {
        // Only the application context is held, so a cached singleton never keeps an Activity
        // alive.
        val appContext = context.applicationContext
        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // inside stops two threads building two clients.
        return apiInstance ?: synchronized(this) {
            apiInstance ?: run {
                val settings = settings(appContext)
                AlfredApi(settings::endpoint).also { apiInstance = it }
            }
        }
    }

    fun cache(context: Context): DiskCache = DiskCache.forContext(context)

    // ---- server capabilities ----

    /**
     * Re-fetch the server's capabilities (throttled), returning the live config so callers format
     * against fresh names. No-op when unpaired.
     *
     * On failure the config already in [AlfredSettings] is returned unchanged.
     */
    suspend fun refreshConfig(context: Context, force: Boolean = false): ClientConfig? {
        val appContext = context.applicationContext
        val settings = settings(appContext)
        if (!settings.isPaired) return settings.config

        val now = System.currentTimeMillis()
        if (!force && now - configCheckedAt < CONFIG_RECHECK_MS) return settings.config
        configCheckedAt = now   // stamp before the call, so failures back off too

        // Captured so a re-pairing during the suspended fetch is detected and the stale result
        // dropped.
        val baseUrlAtStart = settings.baseUrl
        val result = try {
            api(appContext).config()
        } catch (e: CancellationException) {
            // A cancelled fetch clears the stamp, so the next caller retries instead of waiting
            // out the hour.
            configCheckedAt = 0L
            throw e
        }
        when (result) {
            is ApiResult.Ok -> {
                // Only write if the paired endpoint didn't change mid-flight.
                if (settings.baseUrl == baseUrlAtStart) settings.config = result.value
            }
            is ApiResult.Failure -> when (result.code) {
                // 404: memoize the absence for the re-check window.
                404 -> Unit
                // Other failures: don't memoize; try again on the next call.
                else -> configCheckedAt = 0L
            }
            else -> configCheckedAt = 0L
        }
        // This is the fetched value only if it was written above; otherwise it is the prior
        // config.
        return settings.config
    }

    /**
     * Zero means "never checked": now - 0 always exceeds the window, so a reset forces the next
     * fetch.
     */
    @Volatile private var configCheckedAt: Long = 0L

    // ---- outbox ----

    @Volatile private var outboxInstance: Outbox? = null

    /** The single queue instance. */
    fun outbox(context: Context): Outbox {
        val appContext = context.applicationContext
        return outboxInstance ?: synchronized(this) {
            outboxInstance ?: Outbox(cache(appContext)).also { outboxInstance = it }
        }
    }

    @Volatile private var adminInstance: AdminStore? = null

    /** The admin screens' store - one instance so the admin screens share state. */
    fun admin(context: Context): AdminStore {
        val appContext = context.applicationContext
        return adminInstance ?: synchronized(this) {
            adminInstance ?: AdminStore(
                api = api(appContext),
                settings = settings(appContext),
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            ).also { adminInstance = it }
        }
    }

    /**
     * Drain pending sends now (foreground path). The guards live in [Outbox.hasWork]; when there
     * is nothing to send but entries remain, a background drain is scheduled instead.
     */
    suspend fun drainOutbox(context: Context): DrainReport {
        val appContext = context.applicationContext
        val outbox = outbox(appContext)
        // Loaded first so queuedCount and hasWork reflect the persisted queue, even on the
        // unpaired early return.
        outbox.load()   // reload the queue before deciding
        if (!settings(appContext).isPaired) return DrainReport(remaining = outbox.queuedCount)
        if (!outbox.hasWork()) {
            // Idle with leftovers - make sure a background attempt is scheduled, then stop.
            if (outbox.queuedCount > 0) scheduleOutboxDrain(appContext)
            return DrainReport(remaining = outbox.queuedCount)
        }

        val report = outbox.drain(api(appContext))
        if (report.remaining > 0) scheduleOutboxDrain(appContext)   // a retry is pending
        return report
    }

    /** Ask WorkManager to drain once connectivity returns. */
    fun scheduleOutboxDrain(context: Context) {
        // The network constraint holds the worker until connectivity returns; exponential backoff
        // spaces retries when it fails.
        val work = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
            .setConstraints(AlfredWork.connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, AlfredWork.backoffSeconds(), TimeUnit.SECONDS)
            .build()

        // KEEP drops this request while a drain with this name is pending or running, so repeated
        // calls never stack workers.
        AlfredWork.manager(context.applicationContext).enqueueUniqueWork(
            AlfredWork.OUTBOX_DRAIN,
            ExistingWorkPolicy.KEEP,
            work,
        )
    }

    /** Test hook: drop cached handles so a test can substitute fakes. */
    internal fun resetForTest(api: AlfredApi? = null, outbox: Outbox? = null, admin: AdminStore? = null) {
        apiInstance = api
        outboxInstance = outbox
        adminInstance = admin
        configCheckedAt = 0L
    }

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val CONFIG_RECHECK_MS = 60L * 60 * 1000   // ≤1 capabilities fetch per hour
}
