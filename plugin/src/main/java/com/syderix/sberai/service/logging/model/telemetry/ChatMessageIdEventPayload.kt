package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * Payload для событий чата, привязанных к сообщению.
 *
 * [userMessageId]  — id сообщения.
 * [modelName]      — имя модели (опционально).
 * [owner]          — владелец сообщения (опционально).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class ChatMessageIdEventPayload(
    val userMessageId: String,
    val modelName: String? = null,
    val owner: String? = null,
) : TelemetryEventPayload
