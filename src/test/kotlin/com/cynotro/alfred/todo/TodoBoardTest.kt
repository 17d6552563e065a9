/*
 * Checks the to-do board against seeded server data, which is read and changed through stub: first
 * load, pull-to-refresh, the six grouping modes, search and the offline strip. pull invokes the
 * SwipeRefreshLayout's own listener by reflection, the same callback a gesture triggers. A refresh
 * that gets 304 is told apart from one that gets fresh data by whether syncedAt changed and the
 * page object stayed the same.
 */
package com.cynotro.alfred.todo

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynotro.alfred.R
import com.cynotro.alfred.stubs.StubTodo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TodoBoardTest : TodoTestBase() {

    private val store get() = TodoStore.get(context)

    /** Fires the board's own pull-to-refresh listener, as a pull gesture does. */
    private fun pull() {
        val layout = view<SwipeRefreshLayout>(R.id.todo_refresh)
        // mListener is the private field SwipeRefreshLayout keeps its OnRefreshListener in; the
        // lookup throws if that field is not there.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set before the callback, as a real pull would, so the test can check that the board
        // turns the spinner off.
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun boardLoadsThenRefreshKeepsThePageOn304AndTakesNewRows() {
        launch()
        waitFor("the board") { "Book the car service" in texts() }
        assertTrue("renew passport before the summer trip" in texts())
        // Done long ago and dropped rows are not on the board.
        assertFalse("Fix the garden gate" in texts())
        assertFalse("Cancel the gym membership" in texts())

        val page = store.state.value.page
        // Non-null after the first load; a changed value marks that the refresh has finished.
        val synced = store.state.value.syncedAt!!
        // Sleeps 5 ms so the next sync time cannot equal this one.
        Thread.sleep(5)
        pull()
        waitFor("the 304") { store.state.value.syncedAt != synced && !store.state.value.loading }
        // The same object, not merely an equal one: a 304 must not replace the page.
        assertSame("a 304 keeps the page it has", page, store.state.value.page)
        assertFalse(view<SwipeRefreshLayout>(R.id.todo_refresh).isRefreshing)

        // Adding a row changes the server's data, so the next pull gets a new page instead of a
        // 304.
        stub { todos += StubTodo(todos.size + 1, null, "seed", stamp()).apply { title = "Water the plants" } }
        pull()
        waitFor("the new row") { "Water the plants" in texts() }
        assertNotEquals(page, store.state.value.page)
    }

    @Test
    fun sixGroupModesEachGiveTheirCards() {
        launch()
        waitFor("the board") { "Book the car service" in texts() }
        assertTrue(listOf("Admin", "Car", "Family").all { it in texts() })
        // After tapping each mode's chip, all of its card titles must be shown. CATEGORY is tapped
        // last, so it is the mode checked as remembered.
        val modes = mapOf(
            R.string.todo_mode_priority to listOf("High", "Normal", "No priority"),
            R.string.todo_mode_party to listOf("Dana Whitfield", "Sam Carter", "Nobody in particular"),
            R.string.todo_mode_due to listOf("No date"),
            R.string.todo_mode_est to listOf("10–30m", "30–60m", "Unestimated"),
            R.string.todo_mode_created to listOf("Yesterday"),
            R.string.todo_mode_category to listOf("Admin", "Car", "Family"),
        )
        for ((chip, cards) in modes) {
            tap(context.getString(chip))
            assertTrue("${context.getString(chip)}: ${texts()}", cards.all { it in texts() })
        }
        // The chosen mode is remembered.
        assertEquals(GroupMode.CATEGORY.key, settings.groupingMode)
        tap(context.getString(R.string.todo_mode_due))
        assertEquals(GroupMode.DUE.key, settings.groupingMode)
    }

    @Test
    fun searchNarrowsTheBoardAndAnEmptyResultOffersToClear() {
        launch()
        waitFor("the board") { "Book the car service" in texts() }
        // The case differs and "travel" is not in the row's title, yet the row still matches.
        type(R.id.todo_search, "PASSPORT travel")
        assertTrue("renew passport before the summer trip" in texts())
        assertFalse("Book the car service" in texts())

        type(R.id.todo_search, "zebra")
        assertTrue(context.getString(R.string.todo_search_none_title, "zebra") in texts())
        tap(context.getString(R.string.todo_search_clear))
        assertTrue("Book the car service" in texts())
        assertEquals("", view<android.widget.TextView>(R.id.todo_search).text.toString())
    }

    @Test
    fun offlineStripShowsOverTheLastBoardAndRetryClearsIt() {
        launch()
        waitFor("the board") { "Book the car service" in texts() }
        val strip = view<View>(R.id.todo_root).findViewById<View>(R.id.todo_offline)
        assertFalse(strip.isShown)

        // With the base URL switched to away, the refresh fails while the last loaded rows stay on
        // screen.
        settings.baseUrl = away
        pull()
        waitFor("the offline strip") { strip.isShown }
        assertTrue(find(context.getString(R.string.state_offline_title), prefix = true).text.isNotEmpty())
        assertTrue("the rows stay", "Book the car service" in texts())

        settings.baseUrl = server.baseUrl
        // Try again refreshes against the restored server, and success hides the strip.
        tap(context.getString(R.string.state_try_again))
        waitFor("the strip to go") { !strip.isShown }
    }
}
