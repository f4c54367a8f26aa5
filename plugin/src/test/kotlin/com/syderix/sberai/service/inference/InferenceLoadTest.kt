/*
 * Tests the project's InferenceLoadCacheService against the backend. At start-up the service
 * fetches a load for the first agent model of the fetched configuration, which is expected as
 * GREEN. forceRefresh then publishes the new response on InferenceLoadListener.TOPIC. A second
 * test pins ModelLoad.of and isDegraded.
 */
package com.syderix.sberai.service.inference

import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.client.inference.model.InferenceLoadResponse
import com.syderix.sberai.service.settings.AppSettingsService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The model load that AUTO routing reads comes from the backend's load endpoint. */
class InferenceLoadTest {
    @Test
    fun `the load of the configured agent model is fetched and announced`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        val agent = AppSettingsService.getInstance().configuration.agent.models.first()
        val cache = project.service<InferenceLoadCacheService>()
        // UNKNOWN is treated as not fetched yet, so the wait ends on any other value, which must
        // then be GREEN.
        assertEquals(ModelLoad.GREEN, Standin.await("load fetched at startup") { cache.getModelLoad(agent).takeIf { it != ModelLoad.UNKNOWN } })

        val announced = CompletableFuture<InferenceLoadResponse>()
        // The subscription is made before forceRefresh, so the announcement cannot come before
        // anyone listens.
        project.messageBus.connect().subscribe(InferenceLoadListener.TOPIC, object : InferenceLoadListener {
            override fun onMetricsUpdated(response: InferenceLoadResponse) { announced.complete(response) }
        })
        cache.forceRefresh()
        // get waits at most 10 seconds and throws on timeout, which fails the test.
        assertTrue(announced.get(10, TimeUnit.SECONDS).metrics.any { it.id == agent.id })
    }

    @Test
    fun `only a red load counts as degraded and unknown statuses stay unknown`() {
        assertEquals(ModelLoad.YELLOW, ModelLoad.of("yellow"))
        // Lower-case "yellow" maps to YELLOW, while an unlisted name such as "BLUE" gives UNKNOWN,
        // as null does.
        assertEquals(ModelLoad.UNKNOWN, ModelLoad.of("BLUE"))
        assertEquals(ModelLoad.UNKNOWN, ModelLoad.of(null))
        assertTrue(ModelLoad.RED.isDegraded)
        assertFalse(ModelLoad.YELLOW.isDegraded)
        assertFalse(ModelLoad.UNKNOWN.isDegraded)
    }
}
