/*
 * On a feature update, refreshes this project's tool windows through
 * TellaVanToolWindows.updateFor, deferred with ToolWindowManager.invokeLater so it runs once the
 * tool window manager is ready.
 */
package com.syderix.sberai.lifecycle

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.service.settings.FeatureListener

internal class TellaVanFeatureListener(private val project: Project) : FeatureListener {
    override fun update() {
        ToolWindowManager.getInstance(project).invokeLater {
            TellaVanToolWindows.updateFor(project)
        }
    }
}
