/*
 * Exposes the ChatIntegration operations, either as a blocking model request or by handing a
 * message to the project's chat tool window. apiCall looks up a built-in prompt and wraps the
 * message as a code snippet. It then sends the request through the shared client and turns a
 * Content reply into an ApiEntity. chatCall and chatCallWithText build a snippet and post the
 * message into the chat window instead of returning a result. The only state is the logger used
 * for send failures.
 */
package com.syderix.sberai.api.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.api.ApiEntity
import com.syderix.sberai.api.ChatIntegration
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.api.toApiEntity
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.chat.model.UserRequest
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.service.chat.applySelectedChatModelSettings
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
@Service
@Deprecated("to be removed")
class ChatIntegrationService : ChatIntegration {

    companion object {
        private val logger = Logger.getInstance(ChatIntegrationService::class.java)
    }

    override fun apiCall(
        message: String,
        chatCommand: String,
        programmingLanguage: String,
        naturalLanguage: String,
        agentName: String
    ): ApiEntity? {
        val prompt = BuiltInPrompt.findById(chatCommand)
        // An unknown command id gives a null prompt; the message then goes out with the snippet
        // text placed before the raw message.
        val commandPrompt = prompt?.text(naturalLanguage)
        // The same message text serves both as the snippet code and, in getSynchronousResponse, as
        // the user request content.
        val codeSnippet = CodeSnippet("", 0, 0, message, false, programmingLanguage)
        return getSynchronousResponse(agentName, message, commandPrompt, codeSnippet)
    }

    override fun chatCallWithText(
        project: Project,
        text: String?,
        code: String?,
        chatCommand: String?,
        programmingLanguage: String,
        agentName: String
    ) {
        // Here the prompt is always rendered in English, unlike apiCall, which uses the caller's
        // natural language.
        val commandPrompt = chatCommand?.let { BuiltInPrompt.findById(it)?.text("en") }
        // Stays null when no Language entry has a matching modelValue.
        val language = Language.entries.firstOrNull { it.modelValue == programmingLanguage }

        // Explicit code takes priority; only when code is null is the snippet taken from the
        // selected editor.
        val snippet = code?.let { CodeSnippet("", 0, 0, it, true, programmingLanguage) }
            ?: ChatUtils.getSnippetFromSelectedEditor(project, false)

        // The sent text prefers the command prompt, then the plain text, then an empty string.
        TellaVanToolWindows.withChat(project) { chat ->
            chat.sendMessage(commandPrompt ?: text ?: "", snippet, language)
        }
    }

    override fun chatCall(
        project: Project,
        code: String,
        chatCommand: String,
        programmingLanguage: String,
        agentName: String
    ) {
        // With null text, the chat receives the command prompt, or an empty string if the command
        // id is not found.
        chatCallWithText(project, null, code, chatCommand, programmingLanguage, agentName)
    }

    override fun clearChat(project: Project) {
        // Does nothing when the project has no chat open.
        TellaVanToolWindows.getChat(project)?.clearChat()
    }

    override val clientId: String? get() = UserUtils.getUserId()

    private fun getSynchronousResponse(
        agentName: String,
        message: String,
        chatCommandPrompt: String?,
        codeSnippet: CodeSnippet
    ): ApiEntity? {
        // Any exception from building the messages or sending is logged and turns into a null
        // result.
        val content = runCatching {
            val messages = ChatPair(
                request = UserRequest(rawContent = message)
            ).toRequestMessages().withSnippetAndCommand(codeSnippet, chatCommandPrompt)

            TellaVanClientService.client.chat().send {
                messages(messages)
                serviceId(agentName)
                applySelectedChatModelSettings()
            }
        }.onFailure { e ->
            logger.warn("Failed to send chat message", e)
        }.getOrNull()

        // Only a Content response is converted; any other response type gives null.
        return (content as? com.syderix.sberai.client.chat.ChatService.Response.Content)?.toApiEntity()
    }
}
