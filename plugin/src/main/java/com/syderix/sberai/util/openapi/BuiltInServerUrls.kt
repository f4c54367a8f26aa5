/*
 * builds URLs that point at the IDE's built-in HTTP server on localhost, waiting for that server
 * to start first.
 */
package com.syderix.sberai.util.openapi

import org.apache.http.client.utils.URIBuilder
import org.jetbrains.ide.BuiltInServerManager
import java.net.URI

object BuiltInServerUrls {

    const val REDIRECT_URL_PARAMETER: String = "redirect_url"

    fun loopbackUrl(serviceName: String): URI {
        val builtInServer = BuiltInServerManager.getInstance().waitForStart()
        // a null server disposable is taken to mean the server is down and becomes an
        // IllegalStateException.
        checkNotNull(builtInServer.serverDisposable) { "Built-in server is not running" }
        return URIBuilder()
            .setScheme("http")
            .setHost("localhost")
            .setPort(builtInServer.port)
            .setPathSegments("api", serviceName)
            .build()
    }

}
