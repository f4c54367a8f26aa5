package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

/**
 * Payload для событий встроенного промпта:
 *
 *  - [promptId]       — идентификатор промпта.
 *  - [userMessageId]  — id user-сообщения (опционально).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
class BuiltInPromptTelemetryEventPayload(
    val promptId: String,
    val userMessageId: String? = null,
) : TelemetryEventPayload
