/*
 * Registers certificate files bundled with the plugin. Two PEM files are added to the IDE's custom
 * SSL trust manager, and one of them is also added to the plugin certificate store, all on a
 * background coroutine. Each add first looks up the alias, so later runs skip certificates that
 * are already present. A missing file is logged at info level and skipped, while any other
 * exception stops the remaining steps and is logged as a warning.
 */
package com.syderix.sberai.service.settings

import com.intellij.ide.plugins.certificates.PluginCertificateStore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.net.ssl.CertificateManager
import com.syderix.sberai.util.openapi.PluginUtils
import java.io.FileNotFoundException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CertificateLoaderService {

    val logger: Logger = Logger.getInstance(CertificateLoaderService::class.java)

    fun loadCertsAsync() {
        // Fire-and-forget: the caller does not wait, and failures only reach the log.
        GlobalScope.launch {
            try {
                val path =
                    PluginUtils.getTellaVanPluginDescriptor().get()!!.pluginPath

                addCertificateToKeyStore(
                    path = "$path/certs/russiantrustedca.pem",
                    alias = "Russian Trusted Sub CA"
                )

                addCertificateToKeyStore(
                    path = "$path/certs/isrgrootx1.pem",
                    alias = "ISRG Root X1"
                )


                // The same ISRG file goes into the plugin certificate store, which is a separate
                // trust manager from the SSL one used above.
                addPluginCertificate(path = "$path/certs/isrgrootx1.pem", alias = "ISRG Root X1")
            } catch (ex: Exception) {
                logger.warn("Unable to add plugin certificates!", ex)
            }
        }
    }

    internal fun addPluginCertificate(path: String, alias: String) {
        try {
            val certificateManager = PluginCertificateStore.getCustomTrustManager()
            // Checking the alias before adding keeps repeated calls from adding the certificate
            // again.
            if (certificateManager.getCertificate(alias) == null) {
                certificateManager.addCertificate(path)
                logger.info("Added certificate: $alias")
            }
        } catch (e: FileNotFoundException) {
            logger.info("Can't add certificate: $alias", e)
        }
    }

    internal fun addCertificateToKeyStore(path: String, alias: String) {
        try {
            val certificateManager = CertificateManager.getInstance().trustManager.customManager
            if (certificateManager.getCertificate(alias) == null) {
                certificateManager.addCertificate(path)
                logger.info("Added certificate: $alias")
            }
        } catch (e: FileNotFoundException) {
            logger.info("Can't add certificate: $alias", e)
        }
    }
}
