package com.syderix.sberai.service.logging

import com.syderix.sberai.Standin
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.logging.model.event.AuthPayload
import java.nio.file.Files
import kotlin.io.path.readLines
import kotlin.test.Test
import kotlin.test.assertContains

/** Telemetry events the plug-in sends reach the backend's telemetry endpoint, also when the client is replaced. */
class TelemetryTest {
    @Test
    fun `a sent event reaches the backend's telemetry file`() {
        val file = Files.createTempFile("telemetry", ".jsonl")
        Standin.app(Standin.backend("backend.signin" to "auto", "backend.telemetry" to file.toString()))
        Standin.openProject()

        send("tellavan.test.event", AuthPayload(source = "telemetry-test"))
        // Applying settings replaces the client right after the event was queued.
        TellaVanClientService.reload()

        val line = Standin.await("event delivered", 25_000) { file.readLines().firstOrNull { "tellavan.test.event" in it } }
        assertContains(line, "\"source\":\"telemetry-test\"")
        assertContains(line, "\"user_id\":\"user-")
    }
}
