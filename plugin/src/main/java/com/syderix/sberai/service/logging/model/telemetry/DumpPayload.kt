/*
 * Describes one chat message for the chat dump event: a reaction, three flags for copy or insert
 * actions, the role of the author and the message text. Unlike the other payloads here, it
 * implements TelemetryContextEventPayload.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryContextEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class DumpPayload(
    val reaction: Reaction,
    val isCopy: Boolean,
    val isInsertedCurrentFile: Boolean,
    val isInsertedNewFile: Boolean,
    val role: Role,
    val content: String,
) : TelemetryContextEventPayload {
    /**
     * createChatDumpEvent maps every event type other than LIKE and DISLIKE to NONE.
     */
    enum class Reaction {
        LIKE, DISLIKE, NONE
    }
    enum class Role {
        USER, ASSISTANT
    }
}
