// Stand-in for the IntelliJ Platform: the JDK's default trust plus certificates added at run time.
package com.intellij.util.net.ssl

import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

open class ConfirmingTrustManager internal constructor() : X509TrustManager {
    val customManager: MutableTrustManager = MutableTrustManager()

    private val system: X509TrustManager by lazy {
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            system.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // The platform asks the user to accept a chain the JDK rejects; this stub never asks
            // and passes it only if an added certificate matches or signed one of its members.
            if (!customManager.trusts(chain)) throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers + customManager.acceptedIssuers

    class MutableTrustManager internal constructor() : X509TrustManager {
        private val certificates = ConcurrentHashMap<String, X509Certificate>()

        fun getCertificate(alias: String): X509Certificate? = certificates[alias]

        fun addCertificate(path: String): Boolean {
            val file = File(path)
            if (!file.isFile) throw FileNotFoundException(path)
            val cert = file.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
            // Certificates are kept only in memory here, whereas the platform saves them to its
            // trust store file.
            certificates[cert.subjectX500Principal.name] = cert
            return true
        }

        fun addCertificate(alias: String, certificate: X509Certificate): Boolean = certificates.put(alias, certificate) == null

        internal fun trusts(chain: Array<X509Certificate>): Boolean = chain.any { c ->
            certificates.values.any { it == c || runCatching { c.verify(it.publicKey); true }.getOrDefault(false) }
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (!trusts(chain)) throw CertificateException("Not trusted")
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = checkClientTrusted(chain, authType)
        override fun getAcceptedIssuers(): Array<X509Certificate> = certificates.values.toTypedArray()
    }
}

class CertificateManager private constructor() {
    val trustManager: ConfirmingTrustManager = ConfirmingTrustManager()

    companion object {
        private val instance = CertificateManager()
        @JvmStatic fun getInstance(): CertificateManager = instance
    }
}
