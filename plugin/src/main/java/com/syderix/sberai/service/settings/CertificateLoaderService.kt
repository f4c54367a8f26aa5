/*
 * Adds PEM certificates shipped in the plugin's certs directory to two IDE trust stores: the
 * custom manager of CertificateManager and the custom trust manager of PluginCertificateStore.
 * Each add first looks the alias up and skips it if present, so repeated calls do not duplicate
 * entries. A missing file is logged at info level inside each helper. Any other exception,
 * including a failure to get the plugin descriptor, ends loadCertsAsync with a single warning, so
 * the remaining certificates are then not added.
 */
package com.syderix.sberai.service.settings

import com.intellij.ide.plugins.certificates.PluginCertificateStore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.ConfirmingTrustManager
import com.syderix.sberai.util.openapi.PluginUtils

import java.io.FileNotFoundException

object CertificateLoaderService {
    val logger = Logger.getInstance(javaClass)

    fun loadCertsAsync() {
        try {
            // All certificate paths are built from this plugin directory.
            val pluginDescriptor = PluginUtils.tellaVanPluginDescriptor.get()
            val pluginPath = pluginDescriptor.pluginPath
            addCertificateToKeyStore("$pluginPath/certs/russiantrustedca.pem", "Russian Trusted Sub CA")
            addCertificateToKeyStore("$pluginPath/certs/isrgrootx1.pem", "ISRG Root X1")
            // Same file and alias as the previous line, but added to the plugin certificate store
            // rather than the IDE trust manager.
            addPluginCertificate("$pluginPath/certs/isrgrootx1.pem", "ISRG Root X1")
        } catch (e: Exception) {
            logger.warn("Unable to add plugin certificates!", e)
        }
    }

    private fun addPluginCertificate(path: String, alias: String) {
        try {
            val trustStore: ConfirmingTrustManager.MutableTrustManager = PluginCertificateStore.customTrustManager
            if (trustStore.getCertificate(alias) == null) {
                trustStore.addCertificate(path)
                logger.info("Added certificate: $alias")
            }
        } catch (e: FileNotFoundException) {
            // Only FileNotFoundException is handled here; other failures propagate to
            // loadCertsAsync.
            logger.info("Can't add certificate: $alias", e)
        }
    }

    private fun addCertificateToKeyStore(path: String, alias: String) {
        try {
            val trustStore: ConfirmingTrustManager.MutableTrustManager =
                CertificateManager.getInstance().trustManager.customManager
            // The alias is checked but not passed to addCertificate, which takes only the file
            // path.
            if (trustStore.getCertificate(alias) == null) {
                trustStore.addCertificate(path)
                logger.info("Added certificate: $alias")
            }
        } catch (e: FileNotFoundException) {
            logger.info("Can't add certificate: $alias", e)
        }
    }
}
