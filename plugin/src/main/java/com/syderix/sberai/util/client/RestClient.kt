package com.syderix.sberai.util.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.TimeoutEvent
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.HttpUtils
import java.io.IOException
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.conn.ConnectionPoolTimeoutException
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

/**
 * Wrapper singleton on top of Apache HttpClient using a single shared connection pool.
 */
@Service
class RestClient : Disposable {
    /**
     * At most 20 connections in total and 5 per route, so a sixth concurrent request to one host
     * waits for a free slot.
     */
    private val httpClient: CloseableHttpClient = HttpClients.custom()
        .setConnectionManager(HttpUtils.createConnectionManager().apply {
            maxTotal = 20
            defaultMaxPerRoute = 5
        })
        .setConnectionManagerShared(false)
        .build()

    /**
     * The caller owns the returned response and must close it.
     */
    fun execute(request: HttpUriRequest): CloseableHttpResponse {
        return try {
            httpClient.execute(request)
        } catch (e: ConnectionPoolTimeoutException) {
            // A pool wait timeout is logged and then rethrown, so callers still see the failure.
            LoggingService.getInstance().log(TimeoutEvent(TimeoutEvent.Kind.POOL))
            throw e
        }
    }

    operator fun <R : Any> get(get: HttpGet, responseHandler: ResponseHandler<R>): R {
        // The settings-based config applies only when the caller set none, so a per-request config
        // wins.
        if (get.config == null) get.config = requestConfig()
        // use closes the response after the handler returns, even if it throws, so handlers must
        // not close it themselves.
        return execute(get).use(responseHandler::handle)
    }

    fun <R : Any> post(post: HttpPost, responseHandler: ResponseHandler<R>): R {
        if (post.config == null) post.config = requestConfig()
        return execute(post).use(responseHandler::handle)
    }

    /**
     * Reads the current timeout on each call and uses it for all three timeouts.
     */
    private fun requestConfig(): RequestConfig {
        val timeout = AppSettingsState.getInstance().timeout.toInt()
        return RequestConfig.custom()
            .setConnectionRequestTimeout(timeout)
            .setConnectTimeout(timeout)
            .setSocketTimeout(timeout)
            .build()
    }

    override fun dispose() {
        httpClient.close()
    }

    /**
     * Used to handle a [CloseableHttpResponse] and manually return the desired type.
     *
     * Implementations **MUST NOT** close the provided [CloseableHttpResponse] because that will be closed when the caller receives control back.
     */
    fun interface ResponseHandler<R : Any> {
        @Throws(IOException::class)
        fun handle(input: CloseableHttpResponse): R
    }

    companion object {
        @JvmStatic
        fun getInstance(): RestClient = ApplicationManager.getApplication().getService(RestClient::class.java)
    }
}
