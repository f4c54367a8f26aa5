package com.syderix.sberai.api

import com.syderix.sberai.client.ProxyProperties

/** Proxy for backend calls, taken from the JVM proxy properties. */
object ProxyUtils {
    /**
     * The https proxy, else the http one, or null when neither host is set. http.nonProxyHosts
     * patterns (`*` as wildcard) become the exceptions.
     */
    val configuredProxy: ProxyProperties?
        get() {
            val scheme = listOf("https", "http").firstOrNull { !System.getProperty("$it.proxyHost").isNullOrBlank() }
                ?: return null
            return ProxyProperties(
                host = System.getProperty("$scheme.proxyHost"),
                port = System.getProperty("$scheme.proxyPort")?.toIntOrNull() ?: if (scheme == "https") 443 else 80,
                login = System.getProperty("$scheme.proxyUser"),
                password = System.getProperty("$scheme.proxyPassword"),
                exceptions = System.getProperty("http.nonProxyHosts").orEmpty().split('|').filter { it.isNotBlank() }
                    .map { Regex(Regex.escape(it.trim()).replace("*", "\\E.*\\Q")) }
            )
        }
}
