/*
 * Sends a rerank query and its documents as an authenticated JSON POST to the configured reranker
 * URL, then maps the JSON reply to the service's response. Each rank call adds a bearer token and
 * trace headers, posts the body, reads the reply and rejects any non-200 status. Any failure is
 * logged and rethrown, wrapped in TellaVanClientException unless it already is one.
 */
package com.syderix.sberai.client.reranker

import com.syderix.sberai.client.TellaVanClientException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.auth.AuthService
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.reranker.model.RerankerResponse
import com.syderix.sberai.client.util.addAuthorizationBearer
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.client.util.readBodyAsString
import com.syderix.sberai.client.util.warnWithDebug
import com.syderix.sberai.client.util.ObjectMapperUtils
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.entity.StringEntity
import org.slf4j.LoggerFactory

/**
 * @property configuration A reference for accessing client configuration data.
 */
class RerankerServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val authService: AuthService,
    private val httpClient: HttpClient,
) : RerankerService {

    override fun rank(request: RerankerService.Request): RerankerService.Response {
        val httpPost = HttpPost(configuration.rerankerUrl)
        // getAccessToken is called on every rank call, so each request carries the token the auth
        // service returns at that moment.
        httpPost.addAuthorizationBearer(authService.getAccessToken())
        httpPost.addTraceInfo(TraceInfo())

        val properties = configuration.rerankerProperties
        // The model name comes from the reranker properties, while the query and documents pass
        // through unchanged and in order.
        val modelRequest = request.toModelRequest(properties)
        val requestString = ObjectMapperUtils.getInstance().writeValueAsString(modelRequest)
        httpPost.entity = StringEntity(requestString, ContentType.APPLICATION_JSON)

        val rankResponse = try {
            httpClient.post(httpPost) { response ->
                val statusCode = response.code
                // The body is read before the status check so that a failing reply's text can be
                // put into the exception.
                val rawResponse = response.readBodyAsString()
                if (statusCode != 200) {
                    // Only exactly 200 counts as success, so a 201 or a 204 also throws here.
                    throw TellaVanClientResponseException(response.code, rawResponse)
                }

                ObjectMapperUtils.getInstance().readValue(rawResponse, RerankerResponse::class.java)
            }
        } catch (e: Throwable) {
            logger.warnWithDebug("Failed to request reranker", e)
            // Exceptions already of type TellaVanClientException keep their type; anything else,
            // such as I/O or JSON parse failures, is wrapped.
            if (e is TellaVanClientException) throw e
            else throw TellaVanClientException("Failed to request reranker", e)
        }
        return rankResponse!!.toServiceResponse()
    }


    companion object {
        private val logger = LoggerFactory.getLogger(RerankerServiceImpl::class.java)
    }
}
