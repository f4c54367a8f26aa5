// Stand-in for the IntelliJ Platform: the built-in server is a JDK HttpServer on a loopback port
// (system property `standin.builtin.port`, else the first free of 63342..63361) that hands requests
// under /api/ to the plug-in's RestService extensions (`httpRequestHandler`) through Netty types.
package org.jetbrains.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.standin.Extensions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelOutboundHandlerAdapter
import io.netty.channel.ChannelPromise
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.LastHttpContent
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BuiltInServerManager private constructor() {
    private val log = Logger.getInstance(BuiltInServerManager::class.java)
    @Volatile private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: -1
    @Volatile var serverDisposable: Disposable? = null
        private set

    @Synchronized
    fun waitForStart(): BuiltInServerManager {
        if (server != null) return this
        val loopback = InetAddress.getLoopbackAddress()
        val ports = System.getProperty("standin.builtin.port")?.toIntOrNull()?.let { listOf(it) } ?: ((63342..63361) + 0)
        val created = ports.firstNotNullOfOrNull { p -> runCatching { HttpServer.create(InetSocketAddress(loopback, p), 16) }.getOrNull() }
            ?: error("No free port for the built-in server")
        created.executor = Executors.newCachedThreadPool { r -> Thread(r, "BuiltInServer").apply { isDaemon = true } }
        created.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { log.warn("Built-in server request failed", it); exchange.close() } }
        // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread { created.start() }.apply { isDaemon = true; start(); join() }
        server = created
        serverDisposable = Disposable { created.stop(0); server = null; serverDisposable = null }
        log.info("Built-in server listens on http://localhost:${created.address.port}")
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI.toString()
        val decoder = QueryStringDecoder(uri)
        val name = decoder.path().removePrefix("/api/").takeIf { decoder.path().startsWith("/api/") }?.substringBefore('/')
        // Only a RestService whose service name equals the first path segment after /api/ is
        // reached, and isSupported is never asked. Every other path gets 404, unlike the IntelliJ
        // Platform server, which offers each request to its HttpRequestHandler extensions in turn.
        val service = name?.let { n -> Extensions.of<Any>("com.intellij.httpRequestHandler").filterIsInstance<RestService>().firstOrNull { it.getServiceName() == n } }
        if (service == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val body = exchange.requestBody.readAllBytes()
        val request = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(exchange.requestMethod), uri, Unpooled.wrappedBuffer(body))
        exchange.requestHeaders.forEach { (k, v) -> v.forEach { request.headers().add(k, it) } }

        val done = CompletableFuture<Pair<HttpResponse?, ByteArray>>()
        val out = ByteArrayOutputStream()
        var head: HttpResponse? = null
        val capture = object : ChannelOutboundHandlerAdapter() {
            override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
                synchronized(out) {
                    if (msg is HttpResponse) head = msg
                    if (msg is HttpContent) msg.content().let { it.getBytes(it.readerIndex(), out, it.readableBytes()) }
                    else if (msg is ByteBuf) msg.getBytes(msg.readerIndex(), out, msg.readableBytes())
                    if (msg is LastHttpContent) done.complete(head to out.toByteArray())
                }
                promise.setSuccess()
            }
        }
        val remote = exchange.remoteAddress
        val channel = object : EmbeddedChannel(capture, ChannelInboundHandlerAdapter()) {
            override fun remoteAddress0(): SocketAddress = remote
        }
        val context = channel.pipeline().lastContext()
        // The reply is awaited on this server thread. If a service never writes a LastHttpContent
        // (a FullHttpResponse is one), the request blocks for up to ten minutes and is then
        // answered with 504, which the IntelliJ Platform server does not do.
        service.process(decoder, request, context)
        val (response, bytes) = try {
            done.get(10, TimeUnit.MINUTES)
        } catch (e: Exception) {
            null to ByteArray(0)
        }
        if (response == null) {
            exchange.sendResponseHeaders(504, -1)
        } else {
            response.headers().forEach { (k, v) -> if (!k.equals("content-length", true)) exchange.responseHeaders.add(k, v) }
            exchange.sendResponseHeaders(response.status().code(), if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    companion object {
        private val instance = BuiltInServerManager()
        @JvmStatic fun getInstance(): BuiltInServerManager = instance
    }
}
