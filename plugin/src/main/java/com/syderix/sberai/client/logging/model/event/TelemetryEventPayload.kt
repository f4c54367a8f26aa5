package com.syderix.sberai.client.logging.model.event

/**
 * Тип события телеметрии, описывающий полезные данные (payload) события.
 */
interface TelemetryEventPayload
