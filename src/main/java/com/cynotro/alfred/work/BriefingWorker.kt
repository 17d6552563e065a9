package com.cynotro.alfred.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynotro.alfred.briefings.BriefingOutcome
import com.cynotro.alfred.briefings.BriefingStore
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.notify.NotificationPlan
import com.cynotro.alfred.notify.Notifier
import com.cynotro.alfred.notify.SeenBriefings

/**
 * The background briefing poll: fetches the unread briefings and posts an OS notification for each
 * new one, or one summary for a burst (see [NotificationPlan]). Ids already surfaced are kept in
 * [SeenBriefings], so no briefing alerts twice.
 */
class BriefingWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // Unpaired reports success rather than retry, since a retry would see the same state.
        if (!Alfred.settings(app).isPaired) return Result.success()
        val store = BriefingStore.get(app)
        // The unread fetch merges into the list, so the cached one is loaded first.
        store.hydrate()
        return when (val outcome = store.refreshUnread()) {
            is BriefingOutcome.Failed -> if (outcome.retryable) Result.retry() else Result.success()
            is BriefingOutcome.Ok -> {
                val cache = Alfred.cache(app)
                val seen = cache.read(SEEN_FILE, SeenBriefings.serializer()) ?: SeenBriefings()
                val plan = NotificationPlan.decide(outcome.fetched, seen)
                plan.individual.forEach { Notifier.post(app, it) }
                Notifier.postSummary(app, plan.summaryCount)
                // Kept whether or not anything posted, so a blocked alert isn't posted later.
                cache.write(SEEN_FILE, SeenBriefings.serializer(), plan.seen)
                Result.success()
            }
        }
    }

    private companion object {
        const val SEEN_FILE = "seen-briefings.json"
    }
}
