package com.cynotro.alfred.todo

import android.view.View
import android.widget.CheckBox
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.DiskCache
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.data.OutboxWorker
import com.cynotro.alfred.work.AlfredWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TodoOfflineTest : TodoTestBase() {

    private val car = "Book the car service"

    /** How far the outbox's clock runs ahead, so a backed-off entry falls due without waiting. */
    private var skew = 0L

    @Before
    fun outboxWithAClock() {
        Alfred.resetForTest(outbox = Outbox(DiskCache.forContext(context), clock = { System.currentTimeMillis() + skew }))
    }

    private fun mark(title: String): View = row(title).findViewById(R.id.row_queued)

    /** Completes [car] while the server is away: the write waits in the outbox, marked on its row. */
    private fun completeWhileAway() {
        launch()
        waitFor("the board") { car in texts() }
        settings.baseUrl = away
        row(car).findViewById<CheckBox>(R.id.row_check).performClick()
        waitFor("the queued mark") { mark(car).isShown }
        assertEquals("open", todo(car).status)
        assertTrue(TodoStore.get(context).state.value.queued.isNotEmpty())
        settings.baseUrl = server.baseUrl
        skew = 60_000
    }

    @Test
    fun aQueuedWriteIsSentWhenTheScreenComesBack() {
        completeWhileAway()
        controller.pause().resume()
        waitFor("the send") { todo(car).status == "done" }
        waitFor("the mark to go") { !mark(car).isShown }
    }

    @Test
    fun theBackgroundDrainSendsAQueuedWrite() {
        completeWhileAway()
        val wm = WorkManager.getInstance(context)
        // WorkManager takes the request on its own thread.
        waitFor("a drain scheduled") { wm.getWorkInfosForUniqueWork(AlfredWork.OUTBOX_DRAIN).get().isNotEmpty() }
        // The worker runs as WorkManager runs it once the network is there.
        wm.enqueue(OneTimeWorkRequest.from(OutboxWorker::class.java))
        waitFor("the background send") { todo(car).status == "done" }
        waitFor("the board to settle") { !mark(car).isShown && TodoStore.get(context).state.value.queued.isEmpty() }
    }
}
