package com.syderix.sberai

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import kotlin.test.Test
import kotlin.test.assertTrue

/** The plug-in's start on opening a project: its startup activity fetches the config from the backend. */
class TellaVanStartupTest {
    @Test
    fun `opening a project fetches the config from the backend`() {
        // Standin.app points the plug-in at this backend (a plain run uses -Djarvis.plugin.url).
        Standin.app(Standin.backend())
        Standin.openProject()

        assertTrue(AppSettingsService.getInstance().configuration.agent.models.isNotEmpty())
    }

    @Test
    fun `a config fetch shows the TellaVan tool window again once test generation is back on`() {
        Standin.app(Standin.backend())
        val windows = ToolWindowManager.getInstance(Standin.openProject())
        fun fetchWithTests(on: Boolean): ToolWindow {
            AppSettingsState.getInstance().enableTestGeneration = on
            AppSettingsService.getInstance().fetchSettingsAsync()
            return Standin.await("TellaVan window available: $on") { windows.getToolWindow("TellaVan")?.takeIf { it.isAvailable == on } }
        }

        // The user opens the window while it is there.
        fetchWithTests(true).also { Standin.edt { it.show() } }
        fetchWithTests(false)
        fetchWithTests(true)
    }
}
