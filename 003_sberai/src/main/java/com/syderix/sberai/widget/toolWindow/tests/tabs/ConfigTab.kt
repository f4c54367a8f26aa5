/*
 * Shows a ConfigPanel at the top of the tab, filled from the test suite configuration in
 * AppSettingsState; the panel's callback writes its configuration back there, and disposing the
 * tab disposes the panel.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.ConfigPanel
import java.awt.BorderLayout
import javax.swing.JPanel

class ConfigTab(
    project: Project,
) : JPanel(BorderLayout()),
    Disposable {

    private val configPanel: ConfigPanel = ConfigPanel(
        project,
        { panel -> AppSettingsState.getInstance().testSuiteConfig = panel.configuration },
    ).apply {
        // Set right after construction, so the stored configuration is already in the panel before
        // the tab is shown.
        configuration = AppSettingsState.getInstance().testSuiteConfig
    }

    init {
        add(configPanel, BorderLayout.NORTH)
    }

    override fun dispose() {
        Disposer.dispose(configPanel)
    }
}
