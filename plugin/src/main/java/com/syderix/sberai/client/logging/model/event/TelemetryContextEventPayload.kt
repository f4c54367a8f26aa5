package com.syderix.sberai.client.logging.model.event

/**
 * Полезная нагрузка для события совместно с контекстом.
 */
interface TelemetryContextEventPayload : TelemetryEventPayload
