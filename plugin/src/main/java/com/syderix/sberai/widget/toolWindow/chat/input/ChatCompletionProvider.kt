/*
 * Supplies completion variants for the chat input, choosing skills, files or prompts from the meta
 * key the typed prefix begins with. The mode supplier defaults to ASK, so skill variants appear
 * only when the caller supplies one returning AGENT and the SKILLS feature is enabled.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.project.Project
import com.intellij.util.TextFieldCompletionProviderDumbAware
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode

class ChatCompletionProvider(
    private val project: Project,
    private val fileMentionManager: ChatFileMentionManager,
    private val contextFileManager: ChatContextFileManager,
    private val modeSupplier: () -> ChatMode = { ChatMode.ASK },
) : TextFieldCompletionProviderDumbAware() {

    public override fun getPrefix(text: String, offset: Int): String {
        // The prefix is the last space-separated word of the current line before the caret. If
        // that word starts with a meta key that is not wholeText, it is the prefix; otherwise the
        // whole current line up to the caret is used.
        val prefix = text.substring(0, offset).substringAfterLast("\n").substringAfterLast(" ")
        if (ChatMetaKeys.entries.any { !it.wholeText && prefix.startsWith(it.key) }) {
            return prefix
        }
        return text.substring(0, offset).substringAfterLast("\n")
    }

    override fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet) {
        // Any prefix without a recognised meta key adds no variants; the file variants ignore the
        // typed prefix.
        when (getMetaKeyFromPrefix(prefix)) {
            ChatMetaKeys.COMMANDS ->
                if (modeSupplier() == ChatMode.AGENT && Feature.SKILLS.isEnabled) {
                    skillVariants(prefix, project, result)
                }
            ChatMetaKeys.FILES ->
                filesVariants(
                    project, result,
                    ChatInputWithTextField.getNextMessageId,
                    fileMentionManager,
                    contextFileManager
                )
            ChatMetaKeys.PROMPTS ->
                promptVariants(prefix, result, ChatInputWithTextField.getNextMessageId)
            else -> Unit
        }
    }
}
