/*
 * Signals a failed edit whose search text was absent, showing the user only the file name.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.TellaVanBundle

class IncorrectDiffException(val path: String, val searchString: String) :
    ToolCallException(
        displayMessage = TellaVanBundle.message("giga.code.agent.tool.edit.cannot_apply", path.substringAfterLast('/')),
        message = "Cannot apply edit: old_string not found in $path"
    ) {
    /**
     * Builds the tool call's error reply with the full path and unmatched search text.
     */
    override fun toError(toolCallId: String): Message.DiffError {
        return Message.DiffError(toolCallId, path, searchString)
    }
}
