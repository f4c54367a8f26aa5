package com.syderix.sberai.widget.settings

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.FlowLayout
import javax.swing.JPanel

/** A row of links at the top of the main settings page, each opening one of the plug-in's other settings pages. */
class SettingsTilesComponent(project: Project) : JPanel(FlowLayout(FlowLayout.LEFT, 16, 4)) {
    init {
        listOf("giga.code.mcp.configurable", "giga.code.rules.settings", "giga.code.prompt.library.settings").forEach { key ->
            val name = TellaVanBundle.message(key)
            add(ActionLink(name) { ShowSettingsUtil.getInstance().showSettingsDialog(project, name) })
        }
    }
}
