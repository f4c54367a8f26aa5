/*
 * Tests TokenLimitService with a backend that sets a daily limit. The limits fetched at start-up
 * show nothing used and sending open. After tokens are spent, forceRefresh must publish a snapshot
 * with an exhausted limit, and TokenLimitGate must then block sending. The second test breaks the
 * limits URL and checks that a failed refresh publishes nothing and keeps the earlier usage.
 */
package com.syderix.sberai.service.limits

import com.intellij.openapi.util.Disposer
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.AppUrls
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Daily token limits come from the backend and stop sending to a TellaVan model once used up. */
class TokenLimitTest {
    @Test
    fun `a used-up daily limit is fetched, announced and blocks sending`() {
        val config = Standin.backend("backend.signin" to "auto", "backend.dailyTokenLimit" to "100")
        Standin.app(config)
        Standin.openProject()
        val limits = TokenLimitService.getInstance()
        // The wait returns the first non-null usage, which appears once the start-up fetch has
        // landed.
        val fresh = Standin.await("limits fetched at startup") { limits.usageFor(null) }
        assertEquals(0, fresh.used)
        assertFalse(TokenLimitGate.isSendBlocked())

        // Today's tokens are spent elsewhere (e.g. in another IDE) with this user's token.
        Standin.spendTokens(config)

        val announced = CompletableFuture<TokenLimitService.Snapshot>()
        TokenLimitListener.subscribe(Disposer.newDisposable()) { announced.complete(it) }
        // Subscribed before the refresh, so the snapshot it publishes is caught.
        limits.forceRefresh()
        assertTrue(announced.get(10, TimeUnit.SECONDS).limits.any { it.exhausted })
        assertTrue(limits.usageFor(null)!!.exhausted)
        // The gate reads the same state as the service, so it blocks once usage shows the limit
        // exhausted.
        assertTrue(TokenLimitGate.isSendBlocked())
    }

    @Test
    fun `limits stay known when a later fetch cannot reach the backend`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        Standin.openProject()
        val limits = TokenLimitService.getInstance()
        val known = Standin.await("limits fetched at startup") { limits.usageFor(null) }

        // The limits endpoint stops answering: nothing listens on its port any more.
        val closedPort = ServerSocket(0).use { it.localPort }
        // copy changes only the limits URL, and the other URLs stay as fetched.
        AppUrls.update { it.copy(limits = "http://127.0.0.1:$closedPort/user/limits") }
        val announced = CompletableFuture<TokenLimitService.Snapshot>()
        TokenLimitListener.subscribe(Disposer.newDisposable()) { announced.complete(it) }
        limits.forceRefresh()
        // runCatching turns the three-second timeout into null, and null is the expected result
        // because a failed refresh announces nothing.
        assertNull(runCatching { announced.get(3, TimeUnit.SECONDS) }.getOrNull())
        // The usage from before the failed fetch is still returned unchanged.
        assertEquals(known, limits.usageFor(null))
    }
}
