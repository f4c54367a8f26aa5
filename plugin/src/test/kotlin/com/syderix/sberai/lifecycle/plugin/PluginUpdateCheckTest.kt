package com.syderix.sberai.lifecycle.plugin

import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.service.notification.update.PluginUpdateAvailableNotification
import kotlin.test.Test
import kotlin.test.assertEquals

/** The update check reads the updater URL from the config and offers a newer plug-in once. */
class PluginUpdateCheckTest {
    @Test
    fun `a newer version on the configured updater is offered`() {
        // A version not offered before: each version is announced once per installation.
        val version = "999.${System.currentTimeMillis()}"
        // Update checks are off in headless runs, so this application is a windowed one.
        val shown = Standin.app(Standin.backend("backend.signin" to "auto", "backend.pluginUpdate" to version), headless = false)
        Standin.openProject()

        Standin.await("update offered") { shown.firstOrNull { it is PluginUpdateAvailableNotification } }
        assertEquals(version, service<PluginUpdateCheckService>().checkNow()?.pluginVersion)
    }
}
