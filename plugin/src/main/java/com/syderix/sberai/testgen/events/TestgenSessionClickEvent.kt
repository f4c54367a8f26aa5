/*
 * Builds the metric event for a click in a testgen session, serialized by Jackson with snake_case
 * names; from() turns the session UUID into text and adds the fixed metric version.
 */
package com.syderix.sberai.testgen.events

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.UUID

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal data class TestgenSessionClickEvent(
    override val sessionId: String,
    override val metricVersion: Int,
    val eventType: EventType
): TestgenSessionEventProperties {

    companion object {
        /**
         * The version that from() puts on every event it builds, though the constructor accepts
         * any value.
         */
        private const val METRIC_VERSION = 1

        fun from(id: UUID, eventType: EventType) = TestgenSessionClickEvent(
            id.toString(),
            METRIC_VERSION,
            eventType,
        )
    }

    enum class EventType {
        OPEN_IN_EDITOR,
        CLEAR_EXAMPLES,
        CANCEL,
        CLOSE_TAB,
    }
}
