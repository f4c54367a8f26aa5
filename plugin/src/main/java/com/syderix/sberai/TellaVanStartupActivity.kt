/*
 * Project startup hook that skips unit-test mode, stops if the plugin integrity check fails, and
 * otherwise hands the project to the application service for initialization.
 */
package com.syderix.sberai

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.lifecycle.plugin.PluginIntegrityCheck

internal class TellaVanStartupActivity : ProjectActivity() {

    override suspend fun execute(project: Project) {
        if (ApplicationManager.getApplication().isUnitTestMode)
            return
        if (!PluginIntegrityCheck.verifyOrReport(project))
            return
        service<TellaVanSingleton>().ensureInitialized(project)
    }
}
