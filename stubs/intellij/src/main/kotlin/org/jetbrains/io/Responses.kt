// Stand-in for the IntelliJ Platform.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse

fun HttpResponse.send(channel: Channel, request: HttpRequest?, extraHeaders: HttpHeaders? = null) {
    extraHeaders?.let { headers().add(it) }
    if (this is FullHttpResponse) headers().set(HttpHeaderNames.CONTENT_LENGTH, content().readableBytes())
    // No keep-alive handling or common headers are added here, unlike the IntelliJ Platform
    // version.
    channel.writeAndFlush(this)
}
