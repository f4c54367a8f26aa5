/*
 * Fetches the inference load snapshot with one JSON GET to the configured load URL, using short
 * timeouts. A blank URL, a non-200 status or an empty body yields an empty InferenceLoadResponse
 * rather than an error.
 */
package com.syderix.sberai.client.inference

import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.impl.ClientConfigurationProvider
import com.syderix.sberai.client.inference.model.InferenceLoadResponse
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.client.util.readBodyAsString

import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.util.Timeout

internal class InferenceLoadServiceImpl(
    private val configuration: ClientConfigurationProvider,
    private val client: HttpClient,
) : InferenceLoadService {

    override fun fetchModelLoad(): InferenceLoadResponse {
        val url = configuration.loadUrl
        // With no URL configured no request is sent, and callers get an empty metrics list.
        if (url.isBlank()) return InferenceLoadResponse()

        val method = HttpGet(url).apply {
            addHeader("Accept", "application/json")
            config = REQUEST_CONFIG
        }
        // The handler's result is force-unwrapped, so a null from client.get throws
        // NullPointerException.
        return client.get(method) { response ->
            val rawBody = response.readBodyAsString()
            // A 200 with a blank body, or any other status, falls back to the empty response.
            if (response.code == 200 && rawBody.isNotBlank()) {
                ObjectMapperUtils.instance.readValue(rawBody, InferenceLoadResponse::class.java)
            } else {
                InferenceLoadResponse()
            }
        }!!
    }

    companion object {
        // Short connection-request and response timeouts.
        private val REQUEST_CONFIG: RequestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(Timeout.ofSeconds(2L))
            .setResponseTimeout(Timeout.ofSeconds(5L))
            .build()
    }
}
