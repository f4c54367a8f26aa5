/*
 * Checks that ConfigRequestService retries a 401 once, with a token for the sign-in URL named in
 * X-Authorization-Url. A local server records each request's path and Authorization header in
 * seen. The AuthService returns the requested URL as the token, so the retried header shows which
 * URL the token was asked for.
 */
package com.syderix.sberai.client.config.v2

import com.sun.net.httpserver.HttpServer
import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.UnauthorizedException
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The config fetch answered 401: one retry with a token for the sign-in URL the server names, relative to the config URL. */
class ConfigRequestServiceTest {
    @Test
    fun `a 401 is retried once with the token for the named URL, a second 401 reaches the caller`() {
        val seen = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                seen += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")}"
                // Resolved against /cfg/plugin.json, ../auth/device becomes /auth/device on the
                // same host.
                ex.responseHeaders.add("X-Authorization-Url", "../auth/device")
                // Odd-numbered requests get 401 and even ones 500, except /cfg/again, which always
                // gets 401. So the first fetch sees 401 then 500, and the second sees 401 twice.
                ex.sendResponseHeaders(if (ex.requestURI.path == "/cfg/again" || seen.size % 2 == 1) 401 else 500, -1)
                ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val auth = object : AuthService {
            override val signInUrl: String? = null
            // The token is the URL that was asked for, so the retry's header names the sign-in
            // URL.
            override fun getAccessToken(urlOverride: String?) = urlOverride ?: ""
            override fun isPluginActivated() = true
            override fun isAuthorized() = true
        }
        fun fetch(path: String) = ConfigRequestService(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClientConfigurationProvider::class.java)) { _, _, _ -> base + path } as ClientConfigurationProvider,
            auth, HttpClient(ConnectionProperties(1000, 1000, 2000)),
        ).getConfig(TraceInfo())
        try {
            // The retry's 500 surfaces as a response exception carrying that status.
            assertEquals(500, assertFailsWith<TellaVanClientResponseException> { fetch("/cfg/plugin.json") }.statusCode)
            assertEquals(listOf("/cfg/plugin.json null", "/cfg/plugin.json Bearer $base/auth/device"), seen)
            assertFailsWith<UnauthorizedException> { fetch("/cfg/again") }
            // Two more requests were made, the original and one retry, with no third attempt.
            assertEquals(4, seen.size)
        } finally {
            server.stop(0)
        }
    }
}
