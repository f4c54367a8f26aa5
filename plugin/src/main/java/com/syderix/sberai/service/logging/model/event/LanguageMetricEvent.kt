/*
 * Holds per-language character counts for one session and turns them into a map with two AI-help
 * ratios whose formula depends on metricVersion. The base event always gets a null uuid.
 */
package com.syderix.sberai.service.logging.model.event

import com.syderix.sberai.util.number.NumberUtils
import java.util.UUID

data class LanguageMetricEvent(
    var language: String,
    var totalChars: Long,
    var pastedChars: Long,
    var aiChars: Long,
    var keyboardChars: Long = 0,
    var ideChars: Long = 0,
    var useLatestAiModels: Boolean = true,
    var sessionId: UUID,
    var metricVersion: Int = 1
) : BasePluginEvent<Map<String, Any?>>(null) {
    override fun extension(): Map<String, Any?> {
        val extension = mutableMapOf<String, Any?>()
        extension["language"] = language
        extension["totalChars"] = totalChars
        extension["pastedChars"] = pastedChars
        extension["aiChars"] = aiChars
        extension["ideChars"] = ideChars
        if (metricVersion < 3) {
            extension["aiCodeHelp"] = NumberUtils.nan2zero((aiChars.toDouble() / (totalChars - pastedChars)))
            extension["aiCodeHelp2"] = NumberUtils.nan2zero((aiChars.toDouble() / totalChars))
        } else {
            // From version 3, both keys carry ai/(ai+keyboard), so 30 and 70 give 0.3.
            extension["aiCodeHelp"] = NumberUtils.nan2zero((aiChars.toDouble() / (aiChars + keyboardChars)))
            extension["aiCodeHelp2"] = extension["aiCodeHelp"]
        }
        extension["manualChars"] = keyboardChars
        extension["useLatestAiModels"] = useLatestAiModels
        extension["sessionId"] = sessionId
        extension["metricVersion"] = metricVersion

        return extension
    }

    override fun toString(): String {
        return "LanguageMetricEvent(extension=${extension()})"
    }
}
