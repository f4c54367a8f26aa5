/*
 * Serves canned responses from a local HttpServer, keyed by request path, and points
 * ChatServiceImpl at it through a Proxy that answers every ClientConfigurationProvider call with
 * the URL. stream collects the flow and maps each Content to its raw text, so the growing answer
 * shows up as successive strings. Paths not in replies wait 1.5 seconds before an empty 200, which
 * drives the timeout case. The server is stopped after each test.
 */
package com.syderix.sberai.client.chat

import com.sun.net.httpserver.HttpServer
import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.InvalidRequestException
import com.syderix.sberai.client.MaxTokensException
import com.syderix.sberai.client.TellaVanClientTimeoutException
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** Chat completions over HTTP: the SSE stream read into the growing answer and usage, and the error and timeout paths. */
class ChatServiceImplTest {
    /**
     * One SSE data line carrying a content delta for the given choice index.
     */
    private fun chunk(index: Int, text: String) = """data: {"created":1,"model":"m","choices":[{"index":$index,"delta":{"content":"$text"}}]}"""
    /**
     * The /sse body mixes a comment line, a blank line and an event line with data lines. It also
     * has a chunk where choice 1 comes before choice 0, a usage chunk, and a chunk after DONE.
     */
    private val replies = mapOf(
        "/sse" to (200 to listOf(": ping", chunk(0, "Hel"), "", "event: x", """data: {"created":1,"model":"m","choices":[{"index":1,"delta":{"content":"X"}},{"index":0,"delta":{"content":"lo"}}]}""",
            """data: {"created":1,"model":"m","choices":[],"usage":{"prompt_tokens":3,"completion_tokens":2,"total_tokens":5}}""", "data: [DONE]", chunk(0, "late")).joinToString("\n")),
        "/sse-error" to (200 to """data: {"error":{"type":"invalid_request_error","message":"bad"}}"""),
        "/bad" to (400 to """{"error":{"type":"BadRequestError","param":"max_tokens"}}"""),
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val (code, body) = replies[ex.requestURI.path] ?: (200 to "").also { Thread.sleep(1500) }
            // Length 0 sends a chunked body of any length.
            ex.sendResponseHeaders(code, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val auth = object : AuthService {
        override val signInUrl: String? = null
        override fun getAccessToken(urlOverride: String?) = "token"
        override fun isPluginActivated() = true
        override fun isAuthorized() = true
    }

    /**
     * Every method of the proxied provider returns the server URL plus the given path.
     */
    private fun chat(path: String) = ChatServiceImpl(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClientConfigurationProvider::class.java)) { _, _, _ -> "http://127.0.0.1:${server.address.port}$path" } as ClientConfigurationProvider,
        auth, HttpClient(ConnectionProperties(1000, 1000, 300)),
    )

    private fun stream(path: String) = runBlocking { chat(path).flow { addUserMessage("hi") }.toList() }
        .map { if (it is ChatService.Response.Content) it.value.rawContent else it }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `the stream grows the first choice's text, passes usage, skips other lines and ends at DONE`() {
        // The expected results trace the stream: first Hel, then Hello, because choice 0 adds lo
        // while choice 1's X is dropped, and then the usage. The late chunk after DONE never
        // arrives.
        assertEquals(listOf("Hel", "Hello", ChatService.Response.Usage(3, 2, 5)), stream("/sse"))
    }

    @Test
    fun `an error report in the stream, an HTTP error and a stalled answer become the client's exceptions`() {
        assertFailsWith<InvalidRequestException> { stream("/sse-error") }
        // A 400 whose param is max_tokens maps to MaxTokensException.
        assertFailsWith<MaxTokensException> { chat("/bad").send { addUserMessage("hi") } }
        assertFailsWith<TellaVanClientTimeoutException> { chat("/slow").send { addUserMessage("hi") } }
    }
}
