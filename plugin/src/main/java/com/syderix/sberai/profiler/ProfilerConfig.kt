/*
 * Bundles the four settings a profiler run needs and builds them from application properties,
 * handing each property getter except the sending flag a default value.
 */
package com.syderix.sberai.profiler

import com.syderix.sberai.service.settings.TellaVanProperties

import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

data class ProfilerConfig(
    val classNamePattern: Pattern,
    val pollIntervalMs: Long,
    val cpuUsageThreshold: Float,
    val sendingEnabled: Boolean
) {

    companion object {
        @JvmStatic
        fun createFromAppSettings(): ProfilerConfig {
            // Defaults: classes with a ".sberai." package segment, a poll every 3000 ms, and a 5%
            // CPU usage threshold.
            return ProfilerConfig(
                TellaVanProperties.getProfilerClassNamePattern(".+\\.sberai\\..+"),
                TellaVanProperties.getProfilerPollInterval(3000),
                TellaVanProperties.getProfilerCpuUsageThreshold(5f),
                TellaVanProperties.getProfilerSendingEnabled(),
            )
        }

    }
}
