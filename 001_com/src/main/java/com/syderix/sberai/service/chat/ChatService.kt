package com.syderix.sberai.service.chat

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.chat.ChatRequestBuilder
import com.syderix.sberai.client.chat.ChatService as ClientChatService
import com.syderix.sberai.client.chat.ChatServiceUtils
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.ChatRequest
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.chat.model.UserRequest
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.service.RulesService
import com.syderix.sberai.service.settings.model.Feature
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Сервис для работы с чатом TellaVan.
 * Обеспечивает взаимодействие с API чата.
 */
@Service(Service.Level.PROJECT)
class ChatService(
    project: Project
) {
    private val rulesService = RulesService.getInstance(project)

    suspend fun getAnswer(
        chatId: UUID,
        chatPairs: List<ChatPair>,
        codeSnippet: CodeSnippet? = null,
        singleCall: Boolean = false,
        rules: List<Rule> = emptyList()
    ): Flow<ClientChatService.Response> {
        // Throws on an empty chatPairs; the request is keyed by the id of the latest pair.
        val messageId = chatPairs.last().id
        val messages = chatPairs
            .flatMap { it.toRequestMessages() }
            .toMutableList()
        // Only the last message's context counts as attached files; later inserts at index 0 do
        // not change which message is last.
        val attachedFiles = messages.lastOrNull()?.context.orEmpty()
        // The rules go in as a "user" message ahead of the chat history.
        rulesService.buildRulesContent(rules)?.let { messages.add(0, ChatRequest.Message("user", it)) }
        // A snippet with a null or empty path counts as no file context.
        val hasFileContext = !codeSnippet?.filePath.isNullOrEmpty() || attachedFiles.isNotEmpty()
        val systemPrompt = buildString {
            // The four-backtick fence rule is always sent; the file-path rule below is added only
            // when there is file context.
            append("RULE: When a code block itself contains fenced code blocks (e.g. showing markdown examples), use 4 backticks for the outer fence:\n")
            append("````markdown\nExample:\n```python\nprint(\"hello\")\n```\n````")
            if (hasFileContext) {
                append("\n\nRULE: When generating code blocks, if the file path is known from the context or attached files, ALWAYS include the exact file path after the language identifier in this format:\n")
                append("```language path/to/file.ext\ncode content\n```\n")
                append("Example:\n```java src/main/java/Main.java\npublic class Main {\n    // code\n}\n```")
            }
        }
        // Inserted after the rules, so the final order is system prompt, rules, then history.
        messages.add(0, ChatRequest.Message("system", systemPrompt))
        return getAnswer(chatId, messageId, ChatServiceUtils.withSnippetAndCommand(messages, codeSnippet), singleCall)
    }

    /**
     * Начать новую переписку с одним сообщением пользователя.
     */
    suspend fun getAnswer(
        text: String,
        codeSnippet: CodeSnippet? = null,
        singleCall: Boolean = false,
        rules: List<Rule> = emptyList()
    ): Flow<ClientChatService.Response> {
        // Each call starts a separate conversation under a fresh random id.
        val chatId = UUID.randomUUID()
        return getAnswer(
            chatId,
            listOf(ChatPair(request = UserRequest(text))),
            codeSnippet,
            singleCall,
            rules
        )
    }

    suspend fun getAnswer(
        chatId: UUID,
        messageId: UUID,
        messages: List<ChatRequest.Message>,
        singleCall: Boolean = false
    ): Flow<ClientChatService.Response> {
        // One builder serves both send and flow, so both paths get the same ids, model settings
        // and usage flag.
        val requestBuilder: ChatRequestBuilder.() -> Unit = {
            chatId(chatId)
            messageId(messageId)
            messages(messages)
            applySelectedChatModelSettings()
            includeUsage(Feature.CHAT_TOKEN_USAGE.isEnabled())
        }

        val chatFlowService = TellaVanClientService.getClient().chat()

        // With singleCall the single full response is wrapped as a one-element flow, so callers
        // get a Flow either way.
        return if (singleCall) {
            val response = chatFlowService.send(requestBuilder)
            return listOf(response).asFlow()
        } else {
            chatFlowService.flow(requestBuilder)
        }
    }
}
