/*
 * Holds the data for one chat input: message id and text, with an optional code snippet, language,
 * context files and two flags defaulting to off.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import java.util.UUID

data class ChatInputParameters(
    val messageId: UUID,
    val text: String,
    val codeSnippet: CodeSnippet? = null,
    val programmingLanguage: Language? = null,
    val contextFiles: List<ContextFile> = emptyList(),
    val withCodebase: Boolean = false,
    val withPlanMode: Boolean = false,
)
