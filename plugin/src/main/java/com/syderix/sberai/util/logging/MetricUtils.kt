package com.syderix.sberai.util.logging

import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.settings.AppSettingsService

/**
 * Reports which configured experiments the suggestions used.
 */
object MetricUtils {
    fun getFlagStatus(suggestions: List<TellaVanCompletion>): String {
        val usedFlags = suggestions.map { it.usedFlags }.flatten().distinct()

        // Gives comma-joined "name:flag" pairs in settings order, such as "a:x,b:y". Returns an
        // empty string when nothing matches.
        return AppSettingsService.getInstance().experiments
            .filter { (_, flag) -> flag in usedFlags }
            .map { (name, flag) -> "$name:$flag" }
            .joinToString(",")
    }
}
