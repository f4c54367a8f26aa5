/*
 * Groups the completion events as one-line helpers. Each helper passes a fixed event name to the
 * shared send function. The two acceptance events also pass a payload.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.service.logging.send

internal object CompletionTelemetry {

    fun fireAccepted(payload: CompletionTelemetryEventPayload) {
        send("completion.acceptance.completely", payload)
    }

    fun fireAcceptedPartially(payload: CompletionTelemetryEventPayload) {
        send("completion.acceptance.partially", payload)
    }

    /**
     * Sends only the event name, with no payload. The enabled and disabled events below work the
     * same way.
     */
    fun fireIde() {
        send("completion.acceptance.ide")
    }

    fun fireDisabled() {
        send("completion.disabled")
    }

    fun fireEnabled() {
        send("completion.enabled")
    }
}
