/*
 * Sends test-generation requests as JSON POSTs to the test-suite endpoint and parses each reply
 * into a TestGenClient.Response. Each ask overload fetches an access token and builds a POST: a
 * plain Request goes to the base URL and a UserRequest to its "user-prompt" sub-path. post then
 * checks the progress indicator for cancellation and sends through the shared RestClient. A 200
 * reply is deserialized, and any other status throws IllegalStateException carrying the response
 * body.
 */
package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.testgen.api.client.TestGenClient
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils
import org.slf4j.LoggerFactory

class TestGenClientImpl(
    private val tokenService: TokenService = TokenServices.MODEL
) : TestGenClient {

    private fun newPost(path: String, token: String): HttpPost {
        val testSuiteUrl = AppUrls.urls.testSuite
        // An empty path yields the bare base URL, while "user-prompt" yields "<base>/user-prompt".
        val suffix = if (path.isNotEmpty()) "/$path" else ""
        val url = "$testSuiteUrl$suffix"
        val httpPost = HttpPost(url)
        httpPost.addHeader("Authorization", "Bearer $token")
        httpPost.addHeader("Content-Type", "application/json")
        httpPost.addHeader("accept", "application/json")
        // The request config is read from the application settings each time a post is built, so
        // changed settings apply to later requests.
        httpPost.config = AppSettingsState.getInstance().toTestcaseRequestConfig()
        return httpPost
    }

    private fun buildPost(request: TestGenClient.Request, token: String): HttpPost {
        val httpPost = newPost("", token)
        val str = ObjectMapperUtils.getInstance().writeValueAsString(request)
        httpPost.entity = StringEntity(str, ContentType.APPLICATION_JSON)
        return httpPost
    }

    private fun buildPost(request: TestGenClient.UserRequest, token: String): HttpPost {
        val httpPost = newPost("user-prompt", token)
        val str = ObjectMapperUtils.getInstance().writeValueAsString(request)
        httpPost.entity = StringEntity(str, ContentType.APPLICATION_JSON)
        return httpPost
    }

    private fun post(post: HttpPost, pi: ProgressIndicator): TestGenClient.Response {
        // Cancellation is checked before sending and again once the response arrives, so a
        // cancelled indicator stops the call by throwing rather than returning a result.
        pi.checkCanceled()
        if (logger.isDebugEnabled) {
            // The entity is a StringEntity, which is repeatable, so reading it for the debug log
            // leaves the body intact for sending.
            val postRequest = EntityUtils.toString(post.entity)
            logger.debug("Request: $postRequest")
        }
        return RestClient.getInstance().post(post) { response ->
            pi.checkCanceled()
            val content = EntityUtils.toString(response.entity)
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // throws with the raw body as the message.
            if (response.statusLine.statusCode == 200) {
                logger.debug("Response: $content")
                ObjectMapperUtils.getInstance().readValue(content, TestGenClient.Response::class.java)
            } else {
                throw IllegalStateException(content)
            }
        }
    }

    override fun ask(
        request: TestGenClient.Request,
        pi: ProgressIndicator
    ): TestGenClient.Response {
        // The !! throws NullPointerException when no token is available, before any request is
        // built or sent.
        val token = tokenService.getAutoVersionAccessToken()!!
        return post(buildPost(request, token), pi)
    }

    override fun ask(
        request: TestGenClient.UserRequest,
        pi: ProgressIndicator
    ): TestGenClient.Response {
        val token = tokenService.getAutoVersionAccessToken()!!
        return post(buildPost(request, token), pi)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(TestGenClientImpl::class.java)
    }
}
