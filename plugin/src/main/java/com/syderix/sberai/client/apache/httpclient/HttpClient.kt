/*
 * Wraps a pooled Apache HttpClient 5 classic client whose timeouts, proxy and pool limits come
 * from ConnectionProperties. Construction builds the connection pool first and then a client on
 * top of it. Each request goes through execute, which runs a caller's handler on the response and
 * turns library timeout exceptions into the client's own exception types. close shuts down the
 * client and then the pool, so one instance is meant to be shared across requests for its whole
 * lifetime.
 */
package com.syderix.sberai.client.apache.httpclient

import com.syderix.sberai.client.ConnectionProperties
import com.syderix.sberai.client.TellaVanClientTimeoutException
import com.syderix.sberai.client.ProxyProperties
import com.syderix.sberai.client.TooManyParallelRequestsException
import com.syderix.sberai.client.optin.InternalTellaVanApi

import java.io.Closeable
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLContext

import org.apache.hc.client5.http.ConnectTimeoutException
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy
import org.apache.hc.client5.http.HttpRequestRetryStrategy
import org.apache.hc.client5.http.auth.AuthScope
import org.apache.hc.client5.http.auth.CredentialsProvider
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials
import org.apache.hc.client5.http.classic.methods.HttpDelete
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpUriRequest
import org.apache.hc.client5.http.config.ConnectionConfig
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy
import org.apache.hc.client5.http.impl.LaxRedirectStrategy
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder
import org.apache.hc.client5.http.protocol.HttpClientContext
import org.apache.hc.client5.http.routing.HttpRoutePlanner
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy
import org.apache.hc.client5.http.ssl.TlsSocketStrategy
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.ConnectionRequestTimeoutException
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.HttpStatus
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.message.BasicHeaderElementIterator
import org.apache.hc.core5.ssl.SSLContexts
import org.apache.hc.core5.util.TimeValue
import org.apache.hc.core5.util.Timeout

class HttpClient(
    private val properties: ConnectionProperties
) : Closeable {
    /**
     * This must stay above httpClient, because createHttpClient reads connectionManager while the
     * object is being constructed.
     */
    private val connectionManager: PoolingHttpClientConnectionManager = createConnectionManager()
    private val httpClient: CloseableHttpClient = createHttpClient()

    /**
     * Closes the client and then the pool it was built on, so pooled sockets are released even
     * though the pool was created outside the builder.
     */
    override fun close() {
        httpClient.close()
        connectionManager.close()
    }

    /**
     * The optional context lets a caller carry per-request state, such as an auth cache, across
     * several calls, while post always runs with a null context.
     */
    fun <R> get(get: HttpGet, ctx: HttpClientContext? = null, handler: ResponseHandler<R>): R {
        return execute(get, ctx, handler::handle)
    }

    fun <R> post(post: HttpPost, handler: ResponseHandler<R>): R {
        return execute(post, handler = handler::handle)
    }

    @InternalTellaVanApi
    fun delete(uri: URI, headers: MutableMap<String, String>.() -> Unit = {}): String {
        val request = HttpDelete(uri).apply {
            buildMap(headers).forEach { addHeader(it.key, it.value) }
        }
        return execute(request) { response ->
            val data = EntityUtils.toString(response.entity)
            // Any status other than 200 throws, including other 2xx codes. The body is read first
            // so it becomes the exception message.
            if (response.code != HttpStatus.SC_OK) throw IllegalStateException(data)
            data
        }
    }

    fun <T> execute(request: HttpUriRequest, ctx: HttpClientContext? = null, handler: (ClassicHttpResponse) -> T): T
    {
        // A timeout while leasing from the pool means every pooled connection is busy. Connect and
        // read timeouts become the client timeout exception, and other IOExceptions propagate
        // unchanged.
        return try {
            // The handler runs while the response is still open, and the library releases the
            // response after it returns, so a handler must read the entity inside the lambda
            // rather than return the stream.
            httpClient.execute(request, ctx) { response -> handler(response) }
        } catch (e: ConnectionRequestTimeoutException) {
            throw TooManyParallelRequestsException(e)
        } catch (e: ConnectTimeoutException) {
            throw TellaVanClientTimeoutException(e)
        } catch (e: SocketTimeoutException) {
            throw TellaVanClientTimeoutException(e)
        } catch (e: TimeoutException) {
            throw TellaVanClientTimeoutException(e)
        }
    }

    private fun createHttpClient(): CloseableHttpClient {
        // With no proxy configured, both the route planner and the credentials provider are null,
        // and the builder uses its own defaults for both.
        val proxy = properties.proxy
        // A background evictor drops pooled connections that have expired or sat idle for more
        // than 5 s, and disabling cookie management means Set-Cookie headers are neither stored
        // nor sent back.
        return HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(buildRequestConfig())
            .setKeepAliveStrategy(buildKeepAliveStrategy())
            .evictExpiredConnections()
            .evictIdleConnections(TimeValue.ofSeconds(5))
            .disableCookieManagement()
            .setRoutePlanner(proxy?.let(::createRoutePlanner))
            .setDefaultCredentialsProvider(proxy?.let(::createCredentialsProvider))
            .setRedirectStrategy(LaxRedirectStrategy())
            .setRetryStrategy(createRetryStrategy())
            .useSystemProperties()
            .build()
    }

    private fun createRetryStrategy(): HttpRequestRetryStrategy {
        // Allows up to 3 retries with a 1 s default interval. Only requests the library deems
        // retryable are repeated.
        return DefaultHttpRequestRetryStrategy(3, TimeValue.ofSeconds(1))
    }

    private fun createConnectionManager(): PoolingHttpClientConnectionManager {
        // createSystemDefault builds on the JVM's standard javax.net.ssl keystore and truststore
        // properties, and any failure here is rethrown unchecked, so the constructor itself fails.
        val sslContext: SSLContext = try {
            SSLContexts.createSystemDefault()
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
        val tlsSocketStrategy: TlsSocketStrategy = DefaultClientTlsStrategy(sslContext)
        return PoolingHttpClientConnectionManagerBuilder
            .create()
            .setMaxConnTotal(MAX_TOTAL_CONNECTIONS)
            .setTlsSocketStrategy(tlsSocketStrategy)
            .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
            .setDefaultConnectionConfig(buildDefaultConnectionConfig())
            .build()
    }

    /**
     * For example, connectTimeoutMs = 0 and socketTimeoutMs = 5000 leaves the library connect
     * timeout in place and sets only a 5000 ms socket timeout.
     */
    private fun buildDefaultConnectionConfig(): ConnectionConfig {
        val builder = ConnectionConfig.custom()
        // A timeout of zero or less leaves the library default in place instead of setting it.
        val connectBuilder = if (properties.connectTimeoutMs > 0) {
            builder.setConnectTimeout(Timeout.ofMilliseconds(properties.connectTimeoutMs))
        } else builder
        val socketBuilder = if (properties.socketTimeoutMs > 0) {
            connectBuilder.setSocketTimeout(Timeout.ofMilliseconds(properties.socketTimeoutMs))
        } else connectBuilder
        // Connections are discarded after 60 s even if keep-alive allows longer. A connection idle
        // over 2 s is checked before reuse.
        return socketBuilder
            .setTimeToLive(TimeValue.ofSeconds(TIME_TO_LIVE_SECONDS))
            .setValidateAfterInactivity(TimeValue.ofMilliseconds(CONNECTION_INACTIVITY_VALIDATE_PERIOD))
            .build()
    }

    /**
     * A header of "Keep-Alive: timeout=30" yields 30 s, and the first numeric timeout wins. A
     * missing or non-numeric value falls back to 20 s.
     */
    private fun buildKeepAliveStrategy(): ConnectionKeepAliveStrategy =
        ConnectionKeepAliveStrategy { response, _ ->
            BasicHeaderElementIterator(response.headerIterator("keep-alive"))
                .asSequence()
                .filter { it.name.equals("timeout", ignoreCase = true) }
                .firstNotNullOfOrNull { it.value?.toLongOrNull() }
                ?.let { timeout ->
                    return@ConnectionKeepAliveStrategy TimeValue.ofSeconds(timeout)
                }
            // This is reached when no element gives a parseable number, for example "timeout=abc"
            // or no Keep-Alive header at all, and it yields 20000 ms.
            TimeValue.ofMilliseconds(DEFAULT_KEEP_ALIVE_MS)
        }

    /**
     * The proxy host and port become the target HttpHost, and the exceptions list is passed
     * through as-is to the planner.
     */
    private fun createRoutePlanner(proxy: ProxyProperties): HttpRoutePlanner = ExclusionAwareRoutePlanner(
        HttpHost(proxy.host, proxy.port),
        proxy.exceptions
    )

    private fun createCredentialsProvider(proxy: ProxyProperties): CredentialsProvider? {
        // Without auth, the builder keeps its default credentials provider.
        if (!proxy.hasAuth() || proxy.login == null) return null
        // The AuthScope is bound to the proxy host and port, so these credentials match only that
        // host and not the request targets. A null password becomes a null char array.
        return BasicCredentialsProvider().apply {
            setCredentials(
                AuthScope(HttpHost(proxy.host, proxy.port)),
                UsernamePasswordCredentials(
                    /* username = */ proxy.login,
                    /* userPassword = */ proxy.password?.toCharArray()
                )
            )
        }
    }

    private fun buildRequestConfig(): RequestConfig {
        // For example, connectionRequestTimeoutMs = 3000 means a request waits at most 3 s for a
        // free pooled connection before execute throws TooManyParallelRequestsException.
        val builder = RequestConfig.custom()
        // This caps the wait for a pooled connection, and exceeding it raises
        // TooManyParallelRequestsException. Zero or less keeps the default.
        return (if (properties.connectionRequestTimeoutMs > 0) {
            builder.setConnectionRequestTimeout(Timeout.ofMilliseconds(properties.connectionRequestTimeoutMs))
        } else builder)
            .build()
    }

    /**
     * As a fun interface it lets callers of get and post pass a lambda, and the Throws annotation
     * exposes IOException as a checked exception to Java callers.
     */
    fun interface ResponseHandler<R> {
        @Throws(IOException::class)
        fun handle(input: ClassicHttpResponse): R
    }

    companion object {
        /**
         * This caps the pool across all routes. Once 50 connections are leased, the next request
         * waits for one to be returned, bounded by the connection request timeout.
         */
        private const val MAX_TOTAL_CONNECTIONS = 50
        /**
         * A single host can hold at most 40 of the 50 pooled connections.
         */
        private const val MAX_CONNECTIONS_PER_ROUTE = 40

        private const val TIME_TO_LIVE_SECONDS = 60L

        /**
         * 20 * 1000 gives 20000 ms. It is applied only when a response carries no usable
         * Keep-Alive timeout.
         */
        private const val DEFAULT_KEEP_ALIVE_MS: Long = 20 * 1000
        /**
         * Measured in milliseconds, so 2000 means 2 s of idleness before a pooled connection is
         * checked on reuse.
         */
        private const val CONNECTION_INACTIVITY_VALIDATE_PERIOD: Long = 2000
    }
}
