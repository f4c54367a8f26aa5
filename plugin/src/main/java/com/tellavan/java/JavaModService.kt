/*
 * Holds the one registration of the Java test generation provider and closes it when the service
 * is disposed.
 */
package com.tellavan.java

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.service.generation.tests.TestGenerationSupport

@Service
class JavaModService : Disposable {

    @Volatile
    private var regInfo: AutoCloseable? = null

    /**
     * The lock and the null check make registration happen once; later calls do nothing.
     */
    @Synchronized
    fun registerModule() {
        if (null == regInfo) {
            // The current provider takes its client from LanguageTestGenerationProvider itself.
            regInfo = service<TestGenerationSupport>().register(JavaTestGenerationProvider())
        }
    }

    override fun dispose() {
        regInfo?.close()
    }

}
