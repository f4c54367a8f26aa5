package com.syderix.sberai.widget.settings

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Opens the IDE settings at the TellaVan page, for the first open project (or none).
 */
fun showTellaVanSettings() {
    val project = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed }
    ShowSettingsUtil.getInstance().showSettingsDialog(project, TellaVanBundle.message("giga.code.settings"))
}
