package com.syderix.sberai

import com.intellij.openapi.application.ApplicationManager
import com.intellij.standin.Launcher
import com.syderix.sberai.backend.BackendStandin
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The plug-in's start on opening a project: its startup activity fetches the config from the backend. */
class TellaVanStartupTest {
    @Test
    fun `opening a project fetches the config from the backend`() {
        val port = ServerSocket(0).use { it.localPort }
        BackendStandin.main(arrayOf(port.toString()))
        System.setProperty("jarvis.plugin.url", "http://127.0.0.1:$port/plugin.json")
        ApplicationManager.start(headless = true)

        Launcher.openProject(Files.createTempDirectory("project"))

        val settings = AppSettingsService.getInstance()
        val deadline = System.currentTimeMillis() + 30_000
        while (settings.fetchState != SettingsFetchState.SUCCESS && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(SettingsFetchState.SUCCESS, settings.fetchState)
        assertTrue(settings.configuration.agent.models.isNotEmpty())
    }
}
