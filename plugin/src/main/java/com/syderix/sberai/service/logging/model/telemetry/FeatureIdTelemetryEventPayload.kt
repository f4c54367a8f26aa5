/*
 * Telemetry payload with a single feature identifier, written under the key feature_id.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal class FeatureIdTelemetryEventPayload(val featureId: String) : TelemetryEventPayload
