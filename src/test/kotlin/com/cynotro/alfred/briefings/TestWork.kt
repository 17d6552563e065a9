package com.cynotro.alfred.briefings

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.generationalId
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf

/**
 * WorkManager for the Robolectric tests (work-testing is not on Maven Central): a fresh in-memory
 * instance per test that runs nothing by itself; [run] runs what the app enqueued under a unique
 * name through WorkManager's own worker path, constraints and period aside, and waits for it.
 */
object TestWork {
    lateinit var manager: WorkManagerImpl
        private set

    /** Makes [androidx.work.WorkManager.getInstance] answer with a fresh, idle instance. */
    fun install(context: Context) {
        val config = Configuration.Builder().build()
        val tasks = WorkManagerTaskExecutor(config.taskExecutor)
        val db = WorkDatabase.create(context, tasks.serialTaskExecutor, config.clock, true)
        manager = WorkManagerImpl(context, config, tasks, db, schedulersCreator = schedulers())
        WorkManagerImpl.setDelegate(manager)
    }

    /** The states of the work enqueued under [name]. */
    fun states(name: String): List<WorkInfo.State> =
        manager.workDatabase.workSpecDao().getWorkSpecIdAndStatesForName(name).map { it.state }

    /** Runs the enqueued work under [name] once and waits until it is done. */
    fun run(name: String) {
        val dao = manager.workDatabase.workSpecDao()
        // Enqueueing lands on WorkManager's own thread.
        waitFor("$name enqueued") { WorkInfo.State.ENQUEUED in states(name) }
        for (it in dao.getWorkSpecIdAndStatesForName(name).filter { it.state == WorkInfo.State.ENQUEUED }) {
            // A periodic request's next period is due at once.
            dao.setLastEnqueueTime(it.id, 0)
            manager.processor.startWork(StartStopToken(dao.getWorkSpec(it.id)!!.generationalId()))
        }
        waitFor("$name done") { !manager.processor.hasWork() }
    }

    /** Runs the main looper until [cond] holds (answers arrive on other threads). */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
