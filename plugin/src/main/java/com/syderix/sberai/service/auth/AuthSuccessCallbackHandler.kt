package com.syderix.sberai.service.auth

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.RestService

/**
 * Base handler for auth redirect callbacks. Accepts the redirect (GET or POST) and, based on
 * error_code/error_message query parameters, invokes [onCallback] or [onError] and answers with
 * the matching success or error page.
 */
abstract class AuthSuccessCallbackHandler : RestService() {

    companion object {
        const val ERROR_CODE_PARAMETER = "error_code"
        const val ERROR_MESSAGE_PARAMETER = "error_message"
    }

    /**
     * Final so every subclass accepts the same methods; both GET and POST redirects land in
     * execute.
     */
    final override fun isMethodSupported(method: HttpMethod): Boolean = method == HttpMethod.GET || method == HttpMethod.POST

    final override fun execute(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): String? {
        // Only the first value of a repeated parameter is read.
        val errorCode = urlDecoder.parameters()[ERROR_CODE_PARAMETER]?.firstOrNull()
        val errorMessage = urlDecoder.parameters()[ERROR_MESSAGE_PARAMETER]?.firstOrNull()
        // Either parameter on its own counts as an error, even an error_code without a message.
        val responsePage = if (errorCode == null && errorMessage == null) {
            onCallback()
            AuthCallbackPage.SUCCESS
        } else {
            onError(errorCode, errorMessage)
            AuthCallbackPage.ERROR
        }
        // Both outcomes answer with a page here, so the browser gets a page even when the callback
        // failed.
        RestService.sendData(responsePage.toByteArray(), "ok.html", request, context.channel(), EmptyHttpHeaders.INSTANCE)
        return null
    }

    /** Called on a successful callback (no error parameters in the redirect). */
    protected abstract fun onCallback()

    /** Called when the redirect carries error parameters. Default no-op. */
    protected open fun onError(errorCode: String?, errorMessage: String?) = Unit
}
