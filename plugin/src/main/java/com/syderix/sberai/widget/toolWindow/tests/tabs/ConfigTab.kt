/*
 * Edits the application-wide test suite configuration: the panel is filled from the stored
 * settings when the tab is created, and every change it reports is written straight back.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.ConfigPanel
import java.awt.BorderLayout
import javax.swing.JPanel

class ConfigTab(project: Project) : JPanel(BorderLayout()), Disposable {
    /**
     * The callback stores the whole configuration object, so the settings always hold the panel's
     * latest full state.
     */
    private val configPanel = ConfigPanel(project) {
        val configuration = it.configuration
        AppSettingsState.getInstance().testSuiteConfig = configuration
    }

    init {
        configPanel.configuration = AppSettingsState.getInstance().testSuiteConfig
        add(configPanel, BorderLayout.NORTH)
    }

    override fun dispose() {
        Disposer.dispose(configPanel)
    }
}
