/*
 * Registers the Java module in the background after each project opens; only the first call
 * registers.
 */
package com.tellavan.java

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class ModInitializer : StartupActivity.Background {
    override fun runActivity(project: Project) {
        service<JavaModService>().registerModule()
    }
}
