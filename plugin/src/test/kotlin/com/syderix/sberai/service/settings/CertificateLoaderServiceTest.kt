package com.syderix.sberai.service.settings

import com.intellij.util.net.ssl.CertificateManager
import com.syderix.sberai.Standin
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.test.Test
import kotlin.test.assertEquals

/** The CA certificates bundled with the plug-in are added to the IDE's trust store. */
class CertificateLoaderServiceTest {
    @Test
    fun `the bundled CA certificates that exist are trusted, a missing one is skipped`() {
        Standin.app(Standin.backend())
        CertificateLoaderService.loadCertsAsync()
        val isrg = javaClass.getResourceAsStream("/certs/isrgrootx1.pem")!!.use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
        // russiantrustedca.pem is not bundled: it is logged and the other certificates still load.
        assertEquals(null, javaClass.getResource("/certs/russiantrustedca.pem"))
        CertificateManager.getInstance().trustManager.customManager.checkServerTrusted(arrayOf(isrg), "RSA")
    }
}
