/*
 * Sends one instruction to the instruct model endpoint as a JSON POST and maps the reply to a
 * CompletionResponse. getInstructiveResponse runs the steps in order: it builds the body with
 * fixed sampling settings, fetches an access token, and builds the request with a bearer header,
 * settings-based config and JSON entity, then executes it. The collaborators are constructor
 * defaults and can be swapped. Any failure is shown through the notifier and then rethrown.
 */
package com.syderix.sberai.service.generation.instructive

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.service.auth.TokenService
import com.syderix.sberai.service.generation.completion.model.CompletionResponse
import com.syderix.sberai.service.generation.instructive.model.InstructiveRequest
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.client.RestClient
import com.syderix.sberai.util.openapi.Notifier
import org.apache.http.HttpEntity
import org.apache.http.HttpHeaders
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.util.EntityUtils
import java.nio.charset.StandardCharsets

class InstructiveRequestService(
    private val notifier: Notifier = Notifier(),
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val tokenService: TokenService = TokenService("jarvis.model")
) {
    fun getInstructiveResponse(instruction: String): CompletionResponse {
        val requestModel = buildRequestModel(instruction)
        // A token is fetched on every call, after the body is built, so each request carries
        // whatever token the token service returns at that moment.
        val jarvisToken = tokenService.getAutoVersionAccessToken().orEmpty()
        val getRequest = buildInstructiveModelRequest(requestModel, jarvisToken)

        val completionResponse = getInstructiveModelResponse(getRequest)

        return completionResponse
    }

    /**
     * Makes request to Model API
     *
     * @param httpRequest HTTP request to Model API
     * @return completions from Model API
     */
    private fun getInstructiveModelResponse(httpRequest: HttpPost): CompletionResponse {
        return try {
            // The value of the response handler becomes the method's result, and any exception
            // thrown inside it or by the client reaches the catch below.
            RestClient.getInstance().post(httpRequest) { response ->
                val responseEntity: HttpEntity = response.entity
                // Only exactly 200 is parsed; any other code, including other 2xx codes, becomes
                // an IllegalStateException whose message is the response body.
                if (response.statusLine.statusCode == 200) {
                    objectMapper.readValue(
                        responseEntity.content.readAllBytes().toString(StandardCharsets.UTF_8),
                        CompletionResponse::class.java
                    )
                } else {
                    throw IllegalStateException(EntityUtils.toString(responseEntity))
                }
            }
        } catch (e: Exception) {
            // The warning is shown first, then the same exception is rethrown, so callers still
            // have to handle it.
            notifier.warning("Exception during completion request executing: $e")
            throw e
        }
    }


    private fun buildInstructiveModelRequest(requestModel: InstructiveRequest, jarvisToken: String): HttpPost {
        val modelUrl = "https://model.example/instruct"
        val requestBuilder = HttpPost(modelUrl)
        requestBuilder.addHeader(HttpHeaders.AUTHORIZATION, "Bearer $jarvisToken")
        // Config is read from the settings singleton on each build, so changed settings apply to
        // the next request.
        requestBuilder.config = AppSettingsState.getInstance().toTestcaseRequestConfig()
        val requestBody = objectMapper.writeValueAsString(requestModel)
        requestBuilder.entity = StringEntity(requestBody, ContentType.APPLICATION_JSON)
        return requestBuilder
    }

    /**
     * The sampling values are fixed here rather than read from settings, and InstructiveService
     * reads only the first prediction of the reply.
     */
    private fun buildRequestModel(instruction: String): InstructiveRequest {
        return InstructiveRequest(
            inst = instruction,
            samplingSettings = InstructiveRequest.SamplingSettings(
                count = 5,
                maxTokens = 400,
                topK = 80,
                topP = 0.95,
                temperature = 0.8
            ),
            additionalParams = InstructiveRequest.AdditionalParams(
                sft = false
            )
        )
    }
}
