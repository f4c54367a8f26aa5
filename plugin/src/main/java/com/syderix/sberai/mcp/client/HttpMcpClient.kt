/*
 * Opens an MCP transport over HTTP using a Ktor CIO client that trusts the IDE's certificate
 * manager, choosing SSE or streamable HTTP by the configuration's subtype. Configured headers go
 * on every request, and the client lives from start until stop.
 */
package com.syderix.sberai.mcp.client

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.net.ssl.CertificateManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.HttpRequestBuilder
import io.modelcontextprotocol.kotlin.sdk.client.ReconnectionOptions
import io.modelcontextprotocol.kotlin.sdk.client.mcpSseTransport
import io.modelcontextprotocol.kotlin.sdk.client.mcpStreamableHttpTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlin.time.Duration.Companion.seconds

class HttpMcpClient(configuration: AddressBasedMpcConfiguration) : AbstractMcpClient<AddressBasedMpcConfiguration>(configuration, true) {

    companion object {
        private val logger: Logger = Logger.getInstance(HttpMcpClient::class.java)
    }

    @Volatile
    private var httpClient: HttpClient? = null

    override suspend fun start(): Transport {
        // Closes any client left from an earlier start, so restarting does not leave it open.
        this.httpClient?.close()
        val httpClient = HttpClient(CIO) {
            install(SSE) {
                reconnectionTime = 1.seconds
                // Retries the SSE stream up to 15 times, one second apart.
                maxReconnectionAttempts = 15
                showRetryEvents()
            }

            // Request logging is installed only when debug logging is on.
            if (logger.isDebugEnabled) {
                install(Logging)
            }
            engine {
                https {
                    // trust the certificates known to the IDE's certificate manager
                    trustManager = CertificateManager.getInstance().trustManager
                }
            }
        }
        this.httpClient = httpClient
        // Appends each configured header to every request the transport builds.
        val requestBuilder: HttpRequestBuilder.() -> Unit = {
            configuration.headers.forEach { (key, value) ->
                headers.append(key, value)
            }
        }

        return when (configuration) {
            is SseMcpConfiguration -> httpClient.mcpSseTransport(
                configuration.address,
                1.seconds,
                requestBuilder
            )

            is HttpMcpConfiguration -> httpClient.mcpStreamableHttpTransport(
                configuration.address,
                ReconnectionOptions(1.seconds),
                requestBuilder
            )
        }
    }

    override suspend fun stop() {
        // Captured before super.stop() so the base class shuts the transport down before its HTTP
        // client is closed.
        val httpClient = httpClient
        super.stop()
        httpClient?.close()
    }

    override fun updateConfiguration(configuration: AddressBasedMpcConfiguration) {
        // Only the address is copied, and it takes effect on the next start.
        this.configuration.address = configuration.address
    }
}
