/*
 * Mutable logging event for a completion call whose settings and timing are filled in through
 * nullable properties after construction. Unlike the other call events, it takes its UUID from the
 * caller, and that UUID may be null. extension() snapshots the current property values into a map
 * that keeps insertion order, so it reflects only the fields set before it is called. Fields that
 * were never set appear as null entries rather than being left out.
 */
package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.LinkedHashMap
import java.util.UUID

class CompletionCallEvent(uuid: UUID?) : BasePluginEvent<Map<String, Any?>>(uuid) {
    var type: CompletionCallEventType? = null
    var url: String? = null
    var timeout: Int? = null
    var useDSModelForPython: Boolean? = null
    var autoSwitchToDSModel: Boolean? = null
    var showAutoSwitchToDSModelNotification: Boolean? = null
    /**
     * Defaults to true, so whole-line completion is reported as true unless a caller sets it
     * otherwise.
     */
    var wholeLineCompletion: Boolean? = true
    var fileContainsDSImports: Boolean? = null
    var maxSuggestions: Int? = null
    var maxTokens: Int? = null
    var inlineColorRGB: Int? = null
    var searchForUpdates: Boolean? = null
    var useLatestAiModels: Boolean? = null
    var autoCompletion: Boolean? = null
    var filename: String? = null
    var totalMs: Long? = null
    var language: String? = null
    var lines: Int? = null

    enum class CompletionCallEventType {
        LOOKUP, INLINE
    }

    override fun extension(): Map<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            put("type", type)
            put("url", url)
            put("timeout", timeout)
            // Always reported as supported
            put("supportAutocompletion", true)
            // Like supportAutocompletion, these keys are constants with no backing property.
            put("smartReplacement", true)
            put("suggestComments", true)
            put("useDSModelForPython", useDSModelForPython)
            put("autoSwitchToDSModel", autoSwitchToDSModel)
            put("showAutoSwitchToDSModelNotification", showAutoSwitchToDSModelNotification)
            put("wholeLineCompletion", wholeLineCompletion)
            put("fileContainsDSImports", fileContainsDSImports)
            put("maxSuggestions", maxSuggestions)
            put("maxTokens", maxTokens)
            put("inlineColorRGB", inlineColorRGB)
            put("searchForUpdates", searchForUpdates)
            put("useLatestAiModels", useLatestAiModels)
            // The key is all lowercase while the property is autoCompletion, so consumers must
            // read it as autocompletion.
            put("autocompletion", autoCompletion)
            put("filename", filename)
            put("totalMs", totalMs)
            put("language", language)
            put("lines", lines)
        }
    }
}
