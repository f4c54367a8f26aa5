// Stand-in for the IntelliJ Platform.
package com.intellij.ide.plugins.certificates

import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.ConfirmingTrustManager

/**
 * Reads the shared certificate manager's custom store.
 */
object PluginCertificateStore {
    @JvmStatic val customTrustManager: ConfirmingTrustManager.MutableTrustManager
        get() = CertificateManager.getInstance().trustManager.customManager
}
