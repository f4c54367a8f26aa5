/*
 * Logging event for a code review call that carries the prompt and the returned result lines; each
 * instance gets a random UUID, and toString prints the ordered extension map.
 */
package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.LinkedHashMap
import java.util.UUID

// Create a logging model to store code review call event
data class CodeReviewEvent(
    val prompt: String,
    val result: List<String>
) : BasePluginEvent<Map<String, Any?>>(UUID.randomUUID()) {
    override fun extension(): Map<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            put("prompt", prompt)
            put("result", result)
        }
    }

    override fun toString(): String =
        "CodeReviewEvent(extension=${extension()})"
}
