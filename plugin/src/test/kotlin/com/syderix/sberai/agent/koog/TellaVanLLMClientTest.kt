/*
 * Serves chat completions from a local HTTP server and drives TellaVanLLMClient against it for two
 * models. The server records each request's model and X_RETRY_COUNT header. The first request
 * overall gets 429, and so does every "limit" request, which also carries TOKEN_LIMIT_EXHAUSTED.
 * All other requests get 200 with a fixed answer.
 */
package com.syderix.sberai.agent.koog

import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.llm.LLMCapability
import com.sun.net.httpserver.HttpServer
import com.syderix.sberai.agent.Model
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.coroutines.runBlocking

/** The agent's model client under HTTP 429: a busy backend is retried, a used-up token limit fails at once. */
class TellaVanLLMClientTest {
    @Test
    fun `a 429 is retried with its retry count, but not when the token limit is exhausted`() {
        val seen = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val model = Regex("\"model\":\"(\\w+)\"").find(ex.requestBody.readBytes().decodeToString())!!.groupValues[1]
                seen += "$model ${ex.requestHeaders.getFirst("X_RETRY_COUNT")}"
                val answer = """{"id":"1","object":"chat.completion","created":1,"model":"m","choices":[{"index":0,"message":{"role":"assistant","content":"fine"},"finish_reason":"stop"}]}"""
                if (model == "limit") ex.responseHeaders.add("x-tellavan-error-code", "TOKEN_LIMIT_EXHAUSTED")
                // seen.size == 1 fails only the very first request, so the retry of "busy"
                // succeeds.
                val code = if (model == "limit" || seen.size == 1) 429 else 200
                ex.responseHeaders.add("Content-Type", "application/json")
                // A length of 0 means a chunked body, which stays empty for a 429.
                ex.sendResponseHeaders(code, 0)
                ex.responseBody.use { if (code == 200) it.write(answer.toByteArray()) }
            }
            start()
        }
        fun ask(id: String): String {
            val model = Model(id, id, "", Model.Params(100, 1, false, 0.0, 1.0, 0, 0.0, 0.0, 1.0, null, null, null))
            val client = TellaVanLLMClient(model, "key", "http://127.0.0.1:${server.address.port}", "v1/chat/completions", { emptyMap() }, onResponseMeta = {})
            return runBlocking { client.execute(prompt("p") { user("hi") }, model.buildLlmModel(LLMCapability.Completion, LLMCapability.OpenAIEndpoint.Completions), emptyList()).toString() }
        }
        try {
            assertContains(ask("busy"), "fine")
            // The first try has no retry header and the retry sends 1, so exactly one retry
            // happened.
            assertEquals(listOf("busy null", "busy 1"), seen)
            assertFails { ask("limit") }
            // Three requests in all, two for "busy" and one for "limit", so the exhausted-limit
            // 429 was not retried.
            assertEquals(3, seen.size)
        } finally {
            server.stop(0)
        }
    }
}
