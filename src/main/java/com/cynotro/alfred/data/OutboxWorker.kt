package com.cynotro.alfred.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.quicknotes.QuickNotesStore
import com.cynotro.alfred.todo.TodoStore
import com.cynotro.alfred.voice.NotesStore

/** Background worker that drains the outbox. */
class OutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // Touch the stores first so they are set up before the outbox loads.
        TodoStore.get(app)
        NotesStore.get(app)
        QuickNotesStore.get(app)
        return drainOnce(Alfred.settings(app).isPaired, Alfred.outbox(app), { Alfred.api(app) })
    }

    companion object {
        /**
         * One drain pass. The API is only built when there is work to replay. Reports
         * retry while queued entries remain, success otherwise.
         */
        internal suspend fun drainOnce(
            paired: Boolean,
            outbox: Outbox,
            api: () -> AlfredApi,
        ): Result {
            // Load before counting so the checks below see persisted rows.
            outbox.load()
            // Unpaired or empty reports success rather than retry, so WorkManager stops
            // rescheduling.
            if (!paired || outbox.queuedCount == 0) return Result.success()
            if (outbox.hasWork()) outbox.drain(api())
            // Retry makes WorkManager run another pass later, with backoff, while rows stay
            // queued.
            return if (outbox.queuedCount > 0) Result.retry() else Result.success()
        }
    }
}
