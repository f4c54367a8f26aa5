package com.tellavan.java

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.service.generation.tests.TestGenClientImpl
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.testgen.api.client.TestGenClient

@Service
class JavaModService : Disposable {

    @Volatile
    private var regInfo: AutoCloseable? = null
    private val client: TestGenClient by lazy {
        TestGenClientImpl()
    }

    /**
     * Registers the Java provider only while no registration handle is held, so calls made for
     * later projects do nothing.
     */
    fun registerModule() {
        if (null == regInfo) {
            regInfo = service<TestGenerationSupport>().register(JavaTestGenerationProvider(
                client
            ))
        }
    }

    override fun dispose() {
        // Closing the handle from register undoes the registration when this service is disposed.
        regInfo?.close()
    }

}
