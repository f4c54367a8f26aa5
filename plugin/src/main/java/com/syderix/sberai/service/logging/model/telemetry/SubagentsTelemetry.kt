/*
 * Logs subagents settings events by calling LoggingService.instance directly. Opening the screen
 * logs a bare event name. Creating, opening or deleting a subagent attaches a payload built by
 * toTelemetryPayload from the subagent's name and lowercased type name.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.subagents.model.Subagent

object SubagentsTelemetry {

    fun fireOpened() {
        LoggingService.instance.log("settings.subagents.opened")
    }

    fun fireNewSubagent(subagent: Subagent) {
        LoggingService.instance.log(
            event = "settings.subagents.new_agent",
            payload = subagent.toTelemetryPayload()
        )
    }

    fun fireOpenSubagent(subagent: Subagent) {
        LoggingService.instance.log(
            event = "settings.subagents.open_agent",
            payload = subagent.toTelemetryPayload()
        )
    }

    fun fireDeleteSubagent(subagent: Subagent) {
        LoggingService.instance.log(
            event = "settings.subagents.delete_agent",
            payload = subagent.toTelemetryPayload()
        )
    }

    /**
     * This public extension takes optional old and new values that default to null. None of the
     * fire methods here pass them, so their payloads always carry null for both.
     */
    fun Subagent.toTelemetryPayload(
        oldValue: String? = null,
        newValue: String? = null
    ) = SubagentsTelemetryEventPayload(
        name = this.name,
        type = this.type.name.lowercase(),
        oldValue = oldValue,
        newValue = newValue
    )

}
