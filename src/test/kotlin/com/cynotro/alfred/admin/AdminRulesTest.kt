/*
 * Checks the admin rules that need no screen: AdminIntRange.parse, AdminHomeModel's mapping of
 * card keys to a native screen, a web path or nothing, and AdminError.from reading a failed
 * ApiResult's status, error code and JSON body. Each assertion feeds a literal in and compares the
 * result directly.
 */
package com.cynotro.alfred.admin

import com.cynotro.alfred.net.ApiResult
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the admin screens rest on: number limits, card routes, and how failures are read. */
class AdminRulesTest {
    @Test
    fun cacheTokensParseWholeNumbersWithinLimitsOnly() {
        val limits = AdminIntRange(1_000, 1_000_000)
        // Surrounding spaces are trimmed before parsing.
        assertEquals(2_000, limits.parse(" 2000 "))
        assertEquals(1_000, limits.parse("1000"))
        // Both limits are inclusive.
        assertEquals(1_000_000, limits.parse("1000000"))
        // A sign, an exponent, empty text and a value past Int's range all give null; each input
        // doubles as the assert message, so a failure names the case.
        listOf("999", "1000001", "-5000", "+5000", "1e4", "", "99999999999").forEach { assertNull(it, limits.parse(it)) }
    }

    @Test
    fun cardKeysRouteToNativeScreensWebSectionsOrNowhere() {
        assertEquals(AdminDestination.Native(NativeScreen.DEVICES), AdminHomeModel.destination("devices"))
        assertEquals(AdminDestination.Web("/admin/callers"), AdminHomeModel.destination("callers"))
        // Keys holding dots or slashes get no route at all.
        assertNull(AdminHomeModel.destination("../session"))
        assertNull(AdminHomeModel.destination("a/b"))
        val cards = listOf(HomeCard("strangers"), HomeCard("Bad Key"), HomeCard("system"))
        // routable drops cards whose key has no destination and keeps the rest in order.
        assertEquals(listOf("strangers", "system"), AdminHomeModel.routable(cards).map { it.key })
    }

    @Test
    fun failuresReadAsConfirmRateLimitOrLostAdmin() {
        val ask = buildJsonObject { put("error", "confirm_required"); put("expected_confirm", "ADD") }
        assertTrue(AdminError.from(ApiResult.Failure(409, "confirm_required", body = ask)).needsConfirm)
        val bare = buildJsonObject { put("error", "confirm_required") }
        // The error code alone does not ask for a confirm; the body must also carry
        // expected_confirm.
        assertFalse(AdminError.from(ApiResult.Failure(409, "confirm_required", body = bare)).needsConfirm)

        val slow = AdminError.from(ApiResult.Failure(429, "rate_limited", body = buildJsonObject { put("retry_after_s", 12) }))
        // The retry delay comes from the body's retry_after_s.
        assertEquals(AdminError.Kind.RATE_LIMITED to 12, slow.kind to slow.retryAfterS)

        val lost = AdminError.from(ApiResult.Failure(403, "not_admin", body = buildJsonObject { put("client_id", JsonPrimitive(7)) }))
        // The device's client id is read from the body, and the message is the fixed
        // no-longer-admin text.
        assertEquals(Triple(AdminError.Kind.NOT_ADMIN, AdminText.NO_LONGER_ADMIN, 7), Triple(lost.kind, lost.message, lost.clientId))
    }
}
