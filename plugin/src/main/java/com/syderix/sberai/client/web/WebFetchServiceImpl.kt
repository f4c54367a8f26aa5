/*
 * Fetches a web page with an HTTP GET through the project's HttpClient and returns the status code
 * with the body read as HTML text. A new context for each call records redirects, so the last
 * redirect location becomes the base URI passed to the HTML reader.
 */
package com.syderix.sberai.client.web

import com.syderix.sberai.client.apache.httpclient.HttpClient
import com.syderix.sberai.client.util.readBodyAsHtml
import java.net.URI
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.protocol.HttpClientContext

class WebFetchServiceImpl(
    private val client: com.syderix.sberai.client.apache.httpclient.HttpClient,
) : WebFetchService {

    override fun fetch(uri: URI, headers: Map<String, String>): WebFetchResult {
        val method = HttpGet(uri).apply {
            addHeader("User-Agent", "Mozilla/5.0")
            addHeader("Accept", "text/html; charset=utf-8")
            addHeader("Accept-Charset", "utf-8")
            // Caller headers go in after the defaults through addHeader, so a repeated name such
            // as User-Agent adds a second entry rather than replacing it.
            headers.forEach { (name, value) -> addHeader(name, value) }
        }
        val context = HttpClientContext.create()
        // 8 * 1024 * 1024 = 8,388,608 bytes, the size limit handed to readBodyAsHtml.
        val maxResponseSize = 8 * 1024 * 1024
        return client.get(method, context) { response ->
            val redirectLocations = context.redirectLocations
            // После редиректов базовым адресом страницы считается последний из них
            val baseUri = if (redirectLocations.size() > 0) {
                redirectLocations.get(redirectLocations.size() - 1)
            } else {
                uri
            }
            // When readBodyAsHtml returns null, orEmpty turns the content into an empty string.
            WebFetchResult(
                statusCode = response.code,
                content = response.readBodyAsHtml(baseUri.toString(), maxResponseSize)?.toString().orEmpty()
            )
        }
    }
}
