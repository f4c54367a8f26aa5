// Stand-in for the IntelliJ Platform.
package com.intellij.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

interface Url {
    fun addParameters(parameters: Map<String, String?>): Url
    fun toExternalForm(): String
}

object Urls {
    @JvmStatic fun newFromEncoded(url: String): Url = SimpleUrl(url)

    private class SimpleUrl(private val url: String) : Url {
        override fun addParameters(parameters: Map<String, String?>): Url {
            if (parameters.isEmpty()) return this
            val query = parameters.entries.joinToString("&") { (k, v) ->
                enc(k) + (v?.let { "=" + enc(it) } ?: "")
            }
            val hash = url.indexOf('#')
            val (base, fragment) = if (hash < 0) url to "" else url.substring(0, hash) to url.substring(hash)
            return SimpleUrl(base + (if ('?' in base) "&" else "?") + query + fragment)
        }

        private fun enc(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)
        override fun toExternalForm() = url
        override fun toString() = url
    }
}
