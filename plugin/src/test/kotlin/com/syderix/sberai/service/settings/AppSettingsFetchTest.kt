package com.syderix.sberai.service.settings

import com.intellij.openapi.util.Disposer
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.model.Feature
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The remote configuration and its feature flags, fetched from the backend, and the listeners told of it. */
class AppSettingsFetchTest {
    @Test
    fun `a config fetch applies the feature flags and tells the settings and feature listeners`() {
        Standin.app(Standin.backend("backend.signin" to "auto", "backend.features" to "agent,agent_auto_model,telemetry"))
        val project = Standin.openProject()
        val settings = AppSettingsService.getInstance()
        val told = CopyOnWriteArrayList<String>()
        val disposable = Disposer.newDisposable()
        SettingsListener.subscribe(project, disposable, object : SettingsListener {
            override fun requested() { told += "requested" }
            override fun update() { told += "settings" }
        })
        FeatureListener.subscribe(project, disposable) { told += "features" }
        settings.addSettingsFetchedListener(false, disposable) { told += "fetched:${it.features.size}" }

        settings.fetchSettingsAsync()

        // Other startup code may publish too, so only the order of this fetch's events is checked.
        val fetched = Standin.await("listeners told") { told.indexOf("fetched:3").takeIf { it > 0 && "settings" in told.drop(it) } }
        assertTrue("requested" in told.take(fetched))
        assertTrue(told.drop(fetched).containsAll(listOf("features", "settings")))
        assertTrue(Feature.AGENT.isEnabled())
        assertFalse(Feature.MCP.isEnabled())
        // With agent_auto_model on, AUTO comes first among the agent models.
        assertEquals(listOf("AUTO", "standin-agent"), settings.configuration.agent.models.map { it.id })
    }

    @Test
    fun `a listener added while a fetch tells its listeners is told too`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        Standin.openProject()
        val settings = AppSettingsService.getInstance()
        val disposable = Disposer.newDisposable()
        val told = CopyOnWriteArrayList<String>()
        // As a project's startup does when it opens just as the fetch completes.
        settings.addSettingsFetchedListener(false, disposable) {
            settings.addSettingsFetchedListener(true, disposable) { told += "late" }
        }

        settings.fetchSettingsAsync()

        Standin.await("late listener told") { told.firstOrNull() }
    }
}
