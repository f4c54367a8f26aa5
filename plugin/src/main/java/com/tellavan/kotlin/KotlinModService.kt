/*
 * Registers a KotlinTestGenerationProvider with the application's TestGenerationSupport service at
 * most once and keeps the AutoCloseable handle that register returns. dispose closes that handle,
 * which ends the registration.
 */
package com.tellavan.kotlin

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.generation.tests.TestGenerationSupport

@Service
internal class KotlinModService : Disposable {

  @Volatile
  private var regInfo: AutoCloseable? = null

  @Synchronized
  fun registerModule() {
    // Checking for null under the lock means repeated calls, such as one per opened project,
    // register the provider only once.
    if (regInfo == null) {
      val serviceClass = TestGenerationSupport::class.java
      val service = ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException(
            "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader})")

      regInfo = service.register(KotlinTestGenerationProvider())
    }
  }

  override fun dispose() {
    regInfo?.close()
  }
}
