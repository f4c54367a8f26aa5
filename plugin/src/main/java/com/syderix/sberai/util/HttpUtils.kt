/*
 * Builds a pooled Apache HttpClient connection manager. It serves https through the JVM's default
 * SSL context with standard hostname verification, and plain http without TLS.
 */
package com.syderix.sberai.util

import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.ssl.SSLContexts
import javax.net.ssl.SSLContext

object HttpUtils {
    fun createConnectionManager(): PoolingHttpClientConnectionManager {
        val sslContext: SSLContext = try {
            SSLContexts.createSystemDefault()
        } catch (ex: Exception) {
            // Checked SSL setup exceptions are rethrown unchecked.
            throw RuntimeException(ex)
        }
        val sslsf = SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier())
        // Keys are URI scheme names, so requests using any other scheme have no socket factory.
        val socketFactoryRegistry = RegistryBuilder.create<ConnectionSocketFactory>()
            .register("https", sslsf)
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .build()

        // Pool size limits are left at the library defaults.
        return PoolingHttpClientConnectionManager(socketFactoryRegistry)
    }
}
