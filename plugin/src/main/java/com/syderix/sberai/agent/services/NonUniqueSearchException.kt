/*
 * Raised when an edit's search text is not unique in a file. The user sees only the file name
 * after the last '/', while the model's message keeps the full path and count. toError turns it
 * into a NonUniqueSearchError rather than a generic tool error.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.TellaVanBundle

class NonUniqueSearchException(
    val path: String,
    val searchString: String,
    val occurrences: Int,
) : ToolCallException(
    displayMessage = TellaVanBundle.message("giga.code.agent.tool.edit.cannot_apply", path.substringAfterLast('/')),
    message = "Cannot apply edit: old_string found $occurrences times in $path (must be unique for single replacement)",
) {
    override fun toError(toolCallId: String): Message.NonUniqueSearchError {
        return Message.NonUniqueSearchError(
            toolCallId = toolCallId,
            path = path,
            searchString = searchString,
            occurrences = occurrences,
        )
    }
}
