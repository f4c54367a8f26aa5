/*
 * Sends a test-generation request as a JSON POST to the configured test-suite endpoint and reads
 * the JSON answer back into a response object. ask gets an access token, buildPost serializes the
 * request into the body of a POST made by newPost, and post sends it through the shared HTTP
 * client. Cancellation is checked before sending and again once the response arrives. Request and
 * response bodies go to the debug log.
 */
package com.syderix.sberai.client.testsuite.impl

import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.client.util.readRawAndBody
import com.syderix.sberai.client.util.ObjectMapperUtils

import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.StringEntity
import org.apache.hc.core5.util.Timeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TestGenClientImpl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val httpClient: HttpClient,
) : TestGenClient {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(TestGenClientImpl::class.java)
    }

    private fun newPost(path: String, token: String): HttpPost =
        HttpPost("${configuration.testSuiteUrl}${path.takeIf { it.isNotEmpty() }?.let { "/$it" } ?: ""}").also {
            it.addHeader("Authorization", "Bearer $token")
            it.addHeader("Content-Type", "application/json")
            it.addHeader("accept", "application/json")
            // Waiting for a pooled connection fails after 1 second, while the response itself may
            // take up to 200 seconds.
            it.config = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(1000))
                .setResponseTimeout(Timeout.ofSeconds(200))
                .build()
        }

    private fun buildPost(request: TestGenClient.Request, token: String): HttpPost =
        newPost("", token).also {
            // The shared mapper leaves null fields of the request out of the JSON.
            val str = ObjectMapperUtils.getInstance().writeValueAsString(request)
            it.entity = StringEntity(str, ContentType.APPLICATION_JSON)
        }

    private fun post(post: HttpPost, checkCanceled: () -> Unit): TestGenClient.Response {
        checkCanceled.invoke()
        // The guard keeps the body from being rendered a second time when debug logging is off.
        if (logger.isDebugEnabled) {
            logger.debug("Request: " + EntityUtils.toString(post.entity))
        }
        return httpClient.post(post) { response ->
            checkCanceled.invoke()
            // readRawAndBody returns both the raw text, used for the log, and the parsed response.
            val (content, obj) = response.readRawAndBody<TestGenClient.Response>()
            logger.debug("Response: $content")
            obj
        }
    }

    override fun ask(request: TestGenClient.Request, checkCanceled: () -> Unit): TestGenClient.Response =
        post(buildPost(request, authService.getAccessToken()), checkCanceled)
}
