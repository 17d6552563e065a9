/*
 * Checks Outbox against StubServer: offline writes kept on disk and later sent in order, a
 * rejected write marked failed without blocking the one behind it, and a damaged queue file set
 * aside. Each Outbox reads and writes the same temporary folder, so a second instance stands for a
 * new process reading the queue back. A test-held clock drives the backoff.
 */
package com.cynotro.alfred.data

import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.stubs.StubServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The outbox against the stand-in server: offline queueing, rejection, a damaged queue file. */
class OutboxTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer(port = 0)
    /**
     * The outbox's clock; tests move it forward to pass its backoff.
     */
    private var now = 1_000L
    private lateinit var dir: File

    @Before fun setUp() {
        server.start()
        dir = tmp.newFolder()
    }

    @After fun tearDown() = server.stop()

    /**
     * A new instance on the same folder each call, as after a process restart.
     */
    private fun outbox() = Outbox(DiskCache(dir), clock = { now }, log = {})

    /**
     * Returns the matching client ids in the server's order, so order assertions check arrival
     * order.
     */
    private fun sentIds(vararg ids: String) =
        synchronized(server.state) { server.state.notes.map { it.clientMsgId }.filter { it in ids } }

    @Test fun writesQueuedOfflineAreKeptOnDiskAndSentInOrderOnceTheServerAnswers() = runBlocking {
        val outbox = outbox()
        outbox.enqueue(Outbox.note("n1", "first", AlfredApi.SOURCE_TEXT))
        outbox.enqueue(Outbox.note("n2", "second", AlfredApi.SOURCE_TEXT))
        // A port nothing listens on: the phone is offline.
        val dead = ServerSocket(0).use { it.localPort }
        var base = "http://127.0.0.1:$dead"
        val api = AlfredApi({ base }, { StubServer.OWNER_TOKEN })

        val offline = outbox.drain(api)
        assertEquals(0, offline.sent)
        assertEquals(2, offline.remaining)
        // A drain that sends nothing reports both writes remaining and what blocked it.
        assertNotNull(offline.blocked)

        // A new process reads the queue back from disk, in order.
        val reloaded = outbox()
        reloaded.load()
        assertEquals(listOf("n1", "n2"), reloaded.entries.value.map { it.id })

        base = server.baseUrl
        // Moves the clock past the longest backoff so the reloaded queue may send again.
        now += Outbox.BACKOFF_MAX_MS
        val report = reloaded.drain(api)
        assertEquals(2, report.sent)
        assertTrue(reloaded.entries.value.isEmpty())
        assertEquals(listOf("n1", "n2"), sentIds("n1", "n2"))
    }

    @Test fun aRejectedWriteIsMarkedFailedAndCanBeRetriedOrDiscarded() = runBlocking {
        val outbox = outbox()
        val api = AlfredApi({ server.baseUrl }, { StubServer.OWNER_TOKEN })
        // No to-do has this id, so the server rejects the completion.
        outbox.enqueue(OutboxEntry(id = "c1", kind = OutboxKind.TODO_COMPLETE, targetId = 999_999, label = "finish"))
        outbox.enqueue(Outbox.note("n3", "behind it", AlfredApi.SOURCE_TEXT))

        val report = outbox.drain(api)
        // The refusal does not hold up the write behind it.
        assertEquals(1, report.rejected)
        assertEquals(1, report.sent)
        assertEquals(listOf("n3"), sentIds("n3"))
        val failed = outbox.entries.value.single()
        assertTrue(failed.isFailed)
        // The error begins with the entry's label.
        assertTrue(failed.lastError!!.startsWith("finish — rejected"))
        // A failed entry is not sent again until retried.
        assertFalse(outbox.hasWork(now))

        // Retry puts the entry back in the queue and clears its error; the server then rejects it
        // again.
        outbox.retry("c1")
        assertTrue(outbox.entries.value.single().let { it.isQueued && it.lastError == null })
        assertEquals(1, outbox.drain(api).rejected)

        outbox.discard("c1")
        assertTrue(outbox.entries.value.isEmpty())
        // Discard removes the entry from disk too, as a fresh instance finds the queue empty.
        assertTrue(outbox().apply { load() }.entries.value.isEmpty())
    }

    @Test fun aDamagedQueueFileIsSetAsideAndReported() = runBlocking {
        File(dir, "outbox.json").writeText("{\"entries\": [ damaged")
        val outbox = outbox()
        outbox.load()

        // Holds the name, within the folder, of the file the damaged contents were moved to,
        // unchanged.
        val aside = outbox.quarantined.value
        assertNotNull(aside)
        assertEquals("{\"entries\": [ damaged", File(dir, aside!!).readText())
        // New writes go to a fresh file, never over the damaged one.
        outbox.enqueue(Outbox.note("n4", "after the damage", AlfredApi.SOURCE_TEXT))
        // The new write is read back alone from a fresh file.
        assertEquals(listOf("n4"), outbox().apply { load() }.entries.value.map { it.id })

        outbox.dismissQuarantine()
        assertEquals(null, outbox.quarantined.value)
        // Dismissing is kept on disk: a fresh instance reports no quarantine.
        assertEquals(null, outbox().apply { load() }.quarantined.value)
    }
}
