package com.syderix.sberai

import com.syderix.sberai.service.settings.AppSettingsService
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
}
