/*
 * Implements ChatIntegration by forwarding calls to the project's chat tool window, or, for
 * apiCall, to a ChatRequestService held by this instance. String language arguments are matched
 * against each Language entry's modelValue, and a value that matches none yields null rather than
 * an error. The chat methods do nothing when the project has no chat window.
 */
package com.syderix.sberai.api.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.api.ApiEntity
import com.syderix.sberai.api.ChatIntegration
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.service.chat.ChatRequestService
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.widget.toolWindow.chat.ChatCommandService

@Service
class ChatIntegrationService : ChatIntegration {

    /**
     * One request service per instance, used here only by apiCall for its blocking request.
     */
    private val chatRequestService = ChatRequestService()

    override fun getClientId(): String? {
        return UserUtils.getUserId()
    }

    override fun chatCallWithText(
        project: Project,
        text: String?,
        code: String?,
        chatCommand: String?,
        programmingLanguage: String,
        agentName: String
    ) {
        val language = Language.entries.find { it.modelValue == programmingLanguage }

        TellaVanToolWindows.getChat(project)?.let {
            // A command wins over free text: chatCommand "explain" shows "/explain" even when text
            // is given, and with both null the shown message is empty.
            val displayedText = chatCommand?.let { command ->
                "/$command"
            } ?: (text ?: "")
            // Supplied code is wrapped as a copied snippet with blank location fields; without
            // code, the current editor snippet is taken instead.
            val prompt = code?.let {
                CodeSnippet("", 0, 0, strippedText = it, fromCopyAction = true)
            } ?: EditorUtils.getSnippet(project, fromCopyAction = false)
            it.sendMessage(displayedText, prompt, false, language)
        }

    }

    override fun chatCall(
        project: Project,
        code: String,
        chatCommand: String,
        programmingLanguage: String,
        agentName: String
    ) {

        TellaVanToolWindows.getChat(project)?.let {
            it.sendCommand(
                command = chatCommand,
                additionalContext = code,
                snippet = programmingLanguage
            )
        }

    }

    override fun clearChat(project: Project) {
        TellaVanToolWindows.getChat(project)?.clearChat()
    }


    override fun apiCall(
        message: String,
        chatCommand: String,
        programmingLanguage: String,
        naturalLanguage: String,
        agentName: String,
    ): ApiEntity? {

        val language = Language.entries.find { it.modelValue == programmingLanguage }
        val chatCommandService = service<ChatCommandService>()

        // Prefixes the slash, so chatCommand "test" is looked up as "/test"; language may be null
        // if no entry matched.
        val command = chatCommandService.getCommand("/$chatCommand", naturalLanguage, language)

        return chatRequestService.getSynchronousResponse(
            requestMessage = message,
            command = command,
            codeSnippet = CodeSnippet("", 0, 0, message, false),
        )

    }
}
