package com.cynotro.alfred.data

import android.net.Uri
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.net.PairClaim
import com.cynotro.alfred.net.PairClaimOutcome
import com.cynotro.alfred.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pairing through the app's settings (the in-memory store under Robolectric) and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val server = StubServer(port = 0)
    private lateinit var settings: AlfredSettings

    @Before fun setUp() {
        server.start()
        settings = AlfredSettings.get(RuntimeEnvironment.getApplication())
        unpaired()
    }

    @After fun tearDown() {
        server.stop()
        unpaired()
    }

    /** The settings are one instance for the whole run: leave them as a fresh install has them. */
    private fun unpaired() {
        settings.unpair()
        settings.baseUrl = AlfredSettings.DEFAULT_BASE_URL
    }

    private fun current() = Pairing.Current(settings.baseUrl, settings.isPaired)

    @Test fun aCodeClaimedAtTheServerStoresItsToken() = runBlocking {
        val link = PairLink.fromUri(Uri.parse("alfred://pair?base=${server.baseUrl}/&code=${server.pairCode}"))!!
        val review = Pairing.review(link, current()) as Pairing.Review.Apply
        val api = AlfredApi(settings::endpoint)

        val outcome = PairClaim.outcome(AlfredApi({ review.baseUrl }, { null }).claimPair(review.code!!))
        val token = (outcome as PairClaimOutcome.Claimed).token
        assertTrue(settings.apply(review.copy(token = token, code = null)))

        assertEquals(server.baseUrl, settings.baseUrl)
        assertEquals(token, settings.token)
        // The stored pairing is what the next call carries.
        assertTrue(api.notes() is ApiResult.Ok)
        // The code is single-use.
        assertTrue(PairClaim.outcome(api.claimPair(review.code!!)) is PairClaimOutcome.Failed)
    }

    @Test fun aPairLinkIsReviewedAgainstTheStoredPairing() {
        settings.apply(Pairing.Review.Apply("https://alfred.example.org/", "t-1", serverChanged = true))
        assertEquals("https://alfred.example.org" to "t-1", settings.baseUrl to settings.token)

        // Same origin, spelled otherwise and without a token: the token stays.
        val same = Pairing.review(PairLink(token = null, baseUrl = "https://ALFRED.example.org:443/"), current())
        assertFalse((same as Pairing.Review.Apply).serverChanged)
        assertFalse(settings.apply(same))
        assertEquals("t-1", settings.token)

        // A new server without a token is refused while paired.
        val refused = Pairing.Review.Refused(Pairing.Problem.NEW_SERVER_NEEDS_TOKEN)
        assertEquals(refused, Pairing.review(PairLink(token = null, baseUrl = "https://other.example.org"), current()))
        assertEquals(refused, Pairing.check("https://other.example.org", " ", current()))
        assertEquals("https://alfred.example.org", settings.baseUrl)

        // A base that is not an acceptable server URL is refused whatever else the link carries.
        val bad = Pairing.Review.Refused(Pairing.Problem.BAD_BASE_URL)
        assertEquals(bad, Pairing.review(PairLink(token = "t-2", baseUrl = "http://other.example.org"), current()))
        assertEquals(bad, Pairing.check("https://other.example.org/?x=1", "t-2", current()))

        // A new server with its own token replaces the old one; a blank manual base is the default server.
        val moved = Pairing.review(PairLink(token = "t-2", baseUrl = "other.example.org"), current())
        assertTrue(settings.apply(moved as Pairing.Review.Apply))
        assertEquals("https://other.example.org" to "t-2", settings.baseUrl to settings.token)
        assertEquals(AlfredSettings.DEFAULT_BASE_URL, (Pairing.check("", "t-3", current()) as Pairing.Review.Apply).baseUrl)
    }
}
