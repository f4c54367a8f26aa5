// Stand-in for the IntelliJ Platform: opens a URL in the desktop browser; without one, a loopback
// page is fetched (following redirects, as a browser would) and any other URL is logged.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object BrowserUtil {
    private val log = Logger.getInstance(BrowserUtil::class.java)

    @JvmStatic
    fun browse(url: String) = browse(URI.create(url.trim()))

    @JvmStatic
    fun browse(url: java.net.URL) = browse(url.toURI())

    @JvmStatic
    fun browse(uri: URI) {
        if (!GraphicsEnvironment.isHeadless() && System.getProperty("standin.browser") != "fetch" &&
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
        ) {
            runCatching { Desktop.getDesktop().browse(uri); return }.onFailure { log.warn("Cannot open $uri", it) }
        }
        val host = uri.host.orEmpty()
        if (uri.scheme?.startsWith("http") == true && (host == "localhost" || host == "127.0.0.1" || host == "[::1]")) {
            Thread({
                runCatching {
                    val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
                    // Only the status code is kept and logged; the page is fetched but never
                    // shown, where the platform would open it in a browser.
                    val status = client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.discarding()).statusCode()
                    log.info("Opened $uri (HTTP $status)")
                }.onFailure { log.warn("Cannot open $uri", it) }
            }, "BrowserUtil").apply { isDaemon = true }.start()
        } else {
            log.info("Open in a browser: $uri")
            System.err.println("Open in a browser: $uri")
        }
    }
}
