/*
 * Sends the input strings as a JSON POST to the configured embeddings endpoint, with a bearer
 * token and a fresh TraceInfo. The model name comes from the embeddings properties. The parsed
 * reply is converted into the service response. Failures inside the HTTP call are logged and reach
 * the caller as TellaVanClientException.
 */
package com.syderix.sberai.client.embeddings

import com.syderix.sberai.client.TellaVanClientException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.embeddings.model.EmbedResponse
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.readBodyAsString
import com.syderix.sberai.client.util.warnWithDebug

import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.StringEntity
import org.slf4j.LoggerFactory

/**
 * Реализация [EmbeddingsService].
 */
class EmbeddingsServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val httpClient: HttpClient
) : EmbeddingsService {

    override fun embed(request: EmbeddingsService.Request): EmbeddingsService.Response {
        val post = HttpPost(configuration.embeddingsUrl)
        // The token is fetched outside runCatching, so its failures propagate unlogged and
        // unwrapped.
        post.addAuthorizationBearer(authService.getAccessToken())
        post.addTraceInfo(TraceInfo())

        val properties = configuration.embeddingsProperties
        val modelRequest = request.toModelRequest(properties)
        val requestString = ObjectMapperUtils.getInstance().writeValueAsString(modelRequest)
        post.entity = StringEntity(requestString, ContentType.APPLICATION_JSON)

        // Catches both transport errors and the exceptions thrown by the handler below.
        val result = runCatching {
            httpClient.post(post) { response ->
                val statusCode = response.code
                val rawResponse = response.readBodyAsString()
                // Any status other than 200 keeps the raw body in the exception for the caller.
                if (statusCode != 200) {
                    throw TellaVanClientResponseException(response.code, rawResponse)
                }

                ObjectMapperUtils.getInstance().readValue(rawResponse, EmbedResponse::class.java)
            }
        }

        val embedResponse = result.fold(
            onSuccess = { it },
            onFailure = {
                logger.warnWithDebug("Failed to get embeddings", it)
                throw if (it is TellaVanClientException) it else TellaVanClientException("Failed to get embeddings", it)
            },
        )

        return embedResponse.toServiceResponse()
    }

    companion object {

        private val logger = LoggerFactory.getLogger(EmbeddingsServiceImpl::class.java)
    }
}
