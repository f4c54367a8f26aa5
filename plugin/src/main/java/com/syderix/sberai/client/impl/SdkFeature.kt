/*
 * Enumerates platform features, each paired with its string feature name.
 */
package com.syderix.sberai.client.impl

/** Platform feature name. */
enum class SdkFeature(val featureName: String) {
    TELEMETRY("telemetry"),
    TELEMETRY_CONTEXT_EVENTS("telemetry_context"),
}
