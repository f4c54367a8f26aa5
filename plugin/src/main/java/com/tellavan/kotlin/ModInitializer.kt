/*
 * When a project opens, this background startup activity looks up the application-level
 * KotlinModService and asks it to register the Kotlin test generation provider.
 */
package com.tellavan.kotlin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class ModInitializer : StartupActivity.Background {
  override fun runActivity(project: Project) {
      val service = ApplicationManager.getApplication().getService(KotlinModService::class.java)
          ?: throw RuntimeException(
            "Cannot find service ${KotlinModService::class.java.name} (classloader=${KotlinModService::class.java.classLoader})")
      // Once the first project has registered the provider, later calls find regInfo set and do
      // nothing.
      service.registerModule()
  }
}
