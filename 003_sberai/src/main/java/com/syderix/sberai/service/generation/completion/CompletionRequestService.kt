/*
 * Sends a code-completion request to the model service over HTTP and returns the parsed response
 * together with the elapsed milliseconds. getCompletionResponseAndMs builds a CompletionRequest
 * from the completion context and settings. It wraps the request in an HttpPost carrying a bearer
 * token and a language header, and runs the POST inside
 * CompletionLoggingService.withLoggingContext, which times the call and records a model-call
 * event. The serialized request and the raw response body are both written through the logging
 * service. A non-200 status or any other failure produces a warning and is rethrown to the caller.
 */
package com.syderix.sberai.service.generation.completion

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.auth.TokenServices
import com.syderix.sberai.service.generation.completion.model.CompletionRequest
import com.syderix.sberai.service.generation.completion.model.CompletionResponse
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.apache.http.HttpHeaders
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils

/**
 * Every collaborator has a default, so a plain no-argument construction uses the shared settings,
 * object mapper and model token service.
 */
class CompletionRequestService(
    private val completionLoggingService: CompletionLoggingService = CompletionLoggingService(),
    private val notifier: Notifier = Notifier(),
    private val settings: AppSettingsState = AppSettingsState.instance,
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenServices.MODEL
) {

    fun getCompletionResponseAndMs(
        uuid: UUID,
        context: CompletionContext,
        moreSuggestions: Boolean = false
    ): Pair<CompletionResponse, Long> {
        // Получаем предсказания и время отклика модели.
        return completionLoggingService.withLoggingContext(uuid, context) {
            // Building the request happens inside the lambda, so the time measured by
            // withLoggingContext also covers serialization and fetching the access token, not only
            // the network round trip.
            getCompletionModelResponse(
                buildCompletionModelRequest(
                    buildRequestObject(context, moreSuggestions),
                    context.language,
                    tokenService.autoVersionAccessToken
                )
            )
        }
    }

    private fun getCompletionModelResponse(httpRequest: HttpPost): CompletionResponse {
        return try {
            RestClient.instance.post(httpRequest) { response ->
                val body = response.entity
                // Any status other than 200, including other 2xx codes, becomes an exception whose
                // message is the response body text.
                if (response.statusLine.statusCode != HttpStatus.SC_OK) {
                    throw IllegalStateException(EntityUtils.toString(body))
                }
                // The body is read once as UTF-8, so the exact string that is logged is also the
                // one that is parsed.
                val completionResponseString = String(body.content.readAllBytes(), StandardCharsets.UTF_8)
                completionLoggingService.logCompletionResponse(completionResponseString)
                return@post objectMapper.readValue(completionResponseString, CompletionResponse::class.java)
            }
        } catch (e: Exception) {
            // The exception is rethrown after the warning, so it leaves withLoggingContext before
            // any model-call event is logged.
            notifier.warning("Exception during completion request executing: $e")
            throw e
        }
    }

    private fun buildCompletionModelRequest(
        request: CompletionRequest,
        language: Language,
        token: String
    ): HttpPost {
        val httpPost = HttpPost(settings.mlUrl)
        httpPost.addHeader(HttpHeaders.AUTHORIZATION, "Bearer $token")
        httpPost.addHeader("x-lang", language.modelValue)
        // Timeouts come from AppSettingsState.instance rather than the injected settings, so
        // substituting settings in the constructor does not change them.
        httpPost.config = AppSettingsState.instance.toFastCallRequestConfig()
        val completionRequest = objectMapper.writeValueAsString(request)
        completionLoggingService.logCompletionRequest(completionRequest)
        httpPost.entity = StringEntity(completionRequest, ContentType.APPLICATION_JSON)
        return httpPost
    }

    /**
     * The request holds a single instance. The file name is sent only when sendFileName is
     * enabled, and an empty string is sent otherwise or when the context has no file name. The
     * moreSuggestions flag becomes enableMoreHypothesis, and every configured experiment value is
     * included.
     */
    private fun buildRequestObject(context: CompletionContext, moreSuggestions: Boolean = false): CompletionRequest {
        return CompletionRequest(
            setOf(
                CompletionRequest.Instance(
                    settings.maxSuggestions,
                    context.language.modelValue,
                    context.context,
                    context.filename?.takeIf { AppSettingsState.instance.sendFileName } ?: "",
                    context.postContext,
                    true,
                    "common",
                    wholeLineReplacement = settings.isWholeLineReplacement,
                    userName = UserUtils.getUserName(),
                    varianceThreshold = 1,
                    runners = emptyList(),
                    enableMoreHypothesis = moreSuggestions,
                    snippets = context.snippets,
                    experiments = AppSettingsService.instance.experiments.values.toList(),
                    projectName = context.projectName
                )
            )
        )
    }
}
