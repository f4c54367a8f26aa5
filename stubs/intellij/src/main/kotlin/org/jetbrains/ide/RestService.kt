// Stand-in for the IntelliJ Platform: REST services of the IDE's built-in HTTP server, reached at
// http://localhost:PORT/api/<service name>.
package org.jetbrains.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import org.jetbrains.io.send

abstract class HttpRequestHandler {
    open fun isSupported(request: FullHttpRequest): Boolean = true
    abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}

abstract class RestService : HttpRequestHandler() {
    abstract fun getServiceName(): String

    open fun isMethodSupported(method: HttpMethod): Boolean = method == HttpMethod.GET

    open fun getReportErrorsAsPlainText(): Boolean = false

    /** A request from a page is trusted only when the page itself is on this machine. */
    open fun isHostTrusted(request: FullHttpRequest, urlDecoder: QueryStringDecoder): Boolean {
        val origin = request.headers().get(HttpHeaderNames.ORIGIN) ?: request.headers().get(HttpHeaderNames.REFERER) ?: return true
        val host = runCatching { URI.create(origin).host }.getOrNull() ?: return false
        return host == "localhost" || host == "127.0.0.1" || host == "[::1]" || host == "::1"
    }

    /** Handles the request; a non-null result is an error message sent back as 400 Bad Request. */
    abstract fun execute(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): String?

    override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
        val channel = context.channel()
        when {
            !isMethodSupported(request.method()) -> sendStatus(HttpResponseStatus.METHOD_NOT_ALLOWED, false, channel)
            !isHostTrusted(request, urlDecoder) -> sendStatus(HttpResponseStatus.FORBIDDEN, false, channel)
            else -> {
                val error = try {
                    execute(urlDecoder, request, context)
                } catch (e: Exception) {
                    com.intellij.openapi.diagnostic.Logger.getInstance(javaClass).warn("REST service ${getServiceName()} failed", e)
                    sendText(HttpResponseStatus.INTERNAL_SERVER_ERROR, e.toString(), channel, request)
                    null
                }
                if (error != null) sendText(HttpResponseStatus.BAD_REQUEST, error, channel, request)
            }
        }
        return true
    }

    companion object {
        @JvmStatic
        fun sendStatus(status: HttpResponseStatus, keepAlive: Boolean, channel: Channel) {
            // The keepAlive argument is ignored here, unlike the IntelliJ Platform, which uses it
            // to decide whether the connection stays open.
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.EMPTY_BUFFER).send(channel, null)
        }

        @JvmStatic
        fun sendData(content: ByteArray, name: String, request: FullHttpRequest, channel: Channel, extraHeaders: HttpHeaders?) {
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(content))
            // Only these four extensions get a specific content type, and any other name is sent
            // as application/octet-stream. The IntelliJ Platform looks the type up from the file
            // name in its MIME table.
            val type = when (name.substringAfterLast('.').lowercase()) {
                "html", "htm" -> "text/html; charset=utf-8"
                "json" -> "application/json"
                "txt" -> "text/plain; charset=utf-8"
                else -> "application/octet-stream"
            }
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, type)
            response.send(channel, request, extraHeaders)
        }

        @JvmStatic
        fun getStringParameter(name: String, urlDecoder: QueryStringDecoder): String? = urlDecoder.parameters()[name]?.lastOrNull()

        @JvmStatic
        fun parameterMissedErrorMessage(name: String): String = "Parameter \"$name\" is not specified"

        @JvmStatic
        fun getLastFocusedOrOpenedProject(): Project? = ProjectManager.getInstance().openProjects.lastOrNull { !it.isDisposed }

        internal fun sendText(status: HttpResponseStatus, text: String, channel: Channel, request: HttpRequest?) {
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(text, Charsets.UTF_8))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
            response.send(channel, request)
        }
    }
}
