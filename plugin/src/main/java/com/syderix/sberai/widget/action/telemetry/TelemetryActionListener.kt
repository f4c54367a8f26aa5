/*
 * A Swing ActionListener that sends a telemetry event each time it fires. It asks the provider for
 * the event id and payload at that moment and skips sending when the provider returns null.
 */
package com.syderix.sberai.widget.action.telemetry

import com.syderix.sberai.service.logging.send

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

class TelemetryActionListener(
    private val provider: () -> TelemetryData?
) : ActionListener {
    override fun actionPerformed(e: ActionEvent?) {
        val data = provider() ?: return
        send(
            name = data.eventId,
            payload = data.eventPayload
        )
    }
}
