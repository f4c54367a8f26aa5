/*
 * Sends code-completion requests to a configured HTTP endpoint and maps the reply back into the
 * plugin's own response type. send converts the plugin request into the API model, serializes it
 * to JSON, and posts it with a bearer token, a language header and trace info. The response
 * handler checks the status, parses the body, logs a telemetry event and turns the choices into
 * predictions. The private extension functions do the two-way mapping, and the class keeps no
 * mutable state between calls.
 */
package com.syderix.sberai.client.completion.v2

import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.completion.CompletionRequestService
import com.syderix.sberai.client.completion.model.CompletionRequest
import com.syderix.sberai.client.completion.model.CompletionResponse
import com.syderix.sberai.client.completion.model.Prediction
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.jarvis.api.models.CompletionRequestExtraBody
import com.syderix.sberai.client.jarvis.api.models.CompletionRequestExtraBodySnippetsInner
import com.syderix.sberai.client.jarvis.api.models.CompletionResponseChoicesInner
import com.syderix.sberai.client.logging.LoggerService
import com.syderix.sberai.client.logging.Notifier
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addLanguageHeader
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.aiCodeSdkLogger
import com.syderix.sberai.client.util.isOk
import com.syderix.sberai.client.util.readBodyAsString
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.StringEntity

/**
 * All collaborators come in through the constructor, and an access token is requested from
 * authService on every send.
 */
class CompletionRequestServiceV2Impl(
    private val configuration: ClientConfigurationProvider,
    private val httpClient: HttpClient,
    private val authService: AuthService,
    private val notifier: Notifier,
    private val loggerService: LoggerService,
) : CompletionRequestService {

    /**
     * The language argument only sets a request header. The service argument only names the
     * telemetry source. The method returns the mapped response or throws.
     */
    override fun send(
        request: CompletionRequest,
        language: String,
        service: String?,
    ): CompletionResponse {
        try {
            val modelRequest = request.toRequest()
            // The serialized request is kept so the same string is both logged and attached to the
            // telemetry event.
            val requestString = ObjectMapperUtils.instance.writeValueAsString(modelRequest)
            // The endpoint is read from configuration on each call, not cached in this class.
            val httpPost = HttpPost(configuration.mlUrl)
            httpPost.addAuthorizationBearer(authService.getAccessToken())
            httpPost.addLanguageHeader(language)
            httpPost.addTraceInfo(TraceInfo())
            httpPost.entity = StringEntity(
                requestString,
                ContentType.APPLICATION_JSON,
            )
            notifier.info("CompletionRequest: $requestString")
            // The handler lambda reads the body as a string once, so the same text serves the
            // error path, parsing, the log line and telemetry.
            return httpClient.post<CompletionResponse>(httpPost) { response ->
                val responseString = response.readBodyAsString()
                if (!response.isOk()) {
                    aiCodeSdkLogger.debug(responseString)
                    // A non-OK status ends here, so no response is parsed and no telemetry event
                    // is logged.
                    throw TellaVanClientResponseException(response.code, responseString)
                }
                // The body is parsed into the API's CompletionResponse model first, and toResponse
                // then converts it into the plugin's type of the same name.
                ObjectMapperUtils.instance.readValue(
                    responseString,
                    com.syderix.sberai.client.jarvis.api.models.CompletionResponse::class.java,
                ).also {
                    notifier.info("CompletionResponse: $responseString")

                    // Telemetry runs only after the body has parsed, so unparseable responses
                    // produce no event. A null service falls back to the configured plugin name.
                    loggerService.logAsync(
                        event = TelemetryEvent.createRequestResponseEvent(
                            service = service ?: configuration.pluginProperties.name,
                            eventName = "inline.request.response",
                            request = requestString,
                            response = responseString,
                        ),
                    )
                }.toResponse()
            }
        } catch (e: Exception) {
            // Every failure, whether serialization, auth, HTTP or parsing, is reported once here
            // and then propagates unchanged.
            notifier.warning("Failed to get completion response: $e")
            // Rethrowing keeps the original exception type, such as
            // TellaVanClientResponseException, for the caller.
            throw e
        }
    }

    /**
     * A null model leaves maxTokens, temperature, topP, topK and repetitionPenalty null. Snippets
     * are built from the instance's snippets, with null treated as empty, followed by its
     * additional files. For example, two snippets and one additional file give three entries, with
     * the snippets first.
     */
    private fun CompletionRequest.toRequest(): com.syderix.sberai.client.jarvis.api.models.CompletionRequest {
        // Only the first instance is sent. An empty instances list throws NoSuchElementException,
        // which the catch in send logs as a warning and rethrows.
        val instance = instances.first()
        return com.syderix.sberai.client.jarvis.api.models.CompletionRequest(
            model = model?.id ?: "",
            prompt = instance.context,
            suffix = instance.postContext,
            maxTokens = model?.aiApi?.maxTokens,
            temperature = model?.aiApi?.temperature,
            topP = model?.aiApi?.topP,
            extraBody = CompletionRequestExtraBody(
                topK = model?.aiApi?.topK,
                repetitionPenalty = model?.aiApi?.repetitionPenalty,
                filename = instance.fileName,
                language = instance.language,
                snippets = (instance.snippets.orEmpty() + instance.additionalFiles).map { x ->
                    CompletionRequestExtraBodySnippetsInner(
                        filename = x.filename,
                        content = x.content,
                    )
                },
            ),
        )
    }

    /**
     * toSet keeps the first of any choices whose Prediction objects are equal, and it preserves
     * the order of the remaining choices. For example, choices with texts a, b, a give two
     * predictions, a then b, if Prediction compares by value.
     */
    private fun com.syderix.sberai.client.jarvis.api.models.CompletionResponse.toResponse(): CompletionResponse {
        return CompletionResponse(
            predictions = choices.map { choice -> choice.toPrediction() }.toSet(),
        )
    }

    /**
     * Only the choice's text is carried over, and every other field of the choice is dropped.
     */
    private fun CompletionResponseChoicesInner.toPrediction(): Prediction {
        return Prediction(
            str = text,
        )
    }
}
