/*
 * Builds the metric event for a save in a testgen session, recording whether it was Save or Save
 * As and the saved text's character and line counts, with Jackson writing snake_case names.
 */
package com.syderix.sberai.testgen.events

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.UUID

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal data class TestgenSessionSaveEvent(
  override val sessionId: String,
  override val metricVersion: Int,
  val eventType: EventType,
  val charCount: Int,
  val lineCount: Int,
) : TestgenSessionEventProperties {

    companion object {
        private const val METRIC_VERSION = 1

        /**
         * Turns the UUID into its string form and adds METRIC_VERSION; the counts pass through
         * unchanged, so any check on them falls to the caller.
         */
        fun from(
            sessionId: UUID,
            eventType: EventType,
            charCount: Int,
            lineCount: Int,
        ) = TestgenSessionSaveEvent(
            sessionId = sessionId.toString(),
            metricVersion = METRIC_VERSION,
            eventType = eventType,
            charCount = charCount,
            lineCount = lineCount,
        )
    }

    enum class EventType {
        SAVE, SAVE_AS
    }
}
