/*
 * Sends a code review prompt to the configured review endpoint and turns the reply into a
 * CodeReviewResponse. getCodeReviewResponse wraps the prompt in a CodeReviewRequest and builds an
 * authorized JSON POST through buildCodeReviewRequest. It then runs that request on the shared
 * RestClient. The serialized request and the raw response body both go to the logging service
 * along the way. A failure during sending or parsing ends as a notifier warning and a null result.
 */
package com.syderix.sberai.service.review

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.review.model.CodeReviewRequest
import com.syderix.sberai.service.review.model.CodeReviewResponse
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils
import java.nio.charset.StandardCharsets

/**
 * Service for requesting code reviews and handling the responses.
 */
class CodeReviewRequestService(
    private val codeReviewLoggingService: CodeReviewLoggingService = CodeReviewLoggingService(),
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenServices.MODEL,
    private val notifier: Notifier = Notifier()
) {
    /**
     * Retrieves a code review response based on the given prompt.
     *
     * @param prompt the code review prompt
     * @return the code review response or null if an error occurred
     */
    fun getCodeReviewResponse(prompt: String): CodeReviewResponse? {
        // The token is read and the body serialized before the try block. A failure at this point
        // is not caught here and reaches the caller.
        val httpPost: HttpPost = buildCodeReviewRequest(buildRequestObject(prompt), tokenService.autoVersionAccessToken)
        return try {
            RestClient.getInstance().post(httpPost) { response ->
                val entity = response.entity
                when (response.statusLine.statusCode) {
                    HttpStatus.SC_OK -> {
                        // The body is decoded as UTF-8 and kept as one string, so the same text is
                        // both logged and parsed.
                        val responseString = String(entity.content.readAllBytes(), StandardCharsets.UTF_8)
                        codeReviewLoggingService.logCodeReviewResponse(responseString)
                        objectMapper.readValue(responseString, CodeReviewResponse::class.java)
                    }

                    else -> {
                        // Any status other than 200 becomes an exception carrying the response
                        // body. The catch below turns it into a null result.
                        throw IllegalStateException(EntityUtils.toString(entity))
                    }
                }
            }
        } catch (e: Exception) {
            // The exception itself is dropped. The caller only gets null, and the user sees this
            // fixed warning.
            notifier.warning("Exception during code review request executing")
            null
        }
    }

    private fun buildRequestObject(prompt: String): CodeReviewRequest =
        CodeReviewRequest(
            prompt = prompt
        )

    /**
     * Builds the HTTP POST request for the code review.
     *
     * @param request the code review request object
     * @param token the authorization token
     * @return the HTTP POST request
     */
    private fun buildCodeReviewRequest(request: CodeReviewRequest, token: String): HttpPost {
        val httpPost = HttpPost(AppSettingsState.instance.codeReviewUrl)
        httpPost.addHeader("Authorization", "Bearer $token")
        httpPost.addHeader("Content-Type", "application/json")
        httpPost.addHeader("accept", "application/json")
        httpPost.addHeader("x-lang", "java")
        httpPost.addHeader("x-beta", "true")
        httpPost.config = AppSettingsState.instance.toTestcaseRequestConfig()
        val requestString: String = objectMapper.writeValueAsString(request)
        // The request is logged before the entity is attached and sent, so it appears in the log
        // even if sending fails later.
        codeReviewLoggingService.logCodeReviewRequest(requestString)
        httpPost.entity = StringEntity(
            requestString,
            ContentType.APPLICATION_JSON
        )
        return httpPost
    }
}
