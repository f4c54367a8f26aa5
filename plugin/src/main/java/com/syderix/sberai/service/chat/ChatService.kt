/*
 * Turns a chat conversation into a request for the selected chat model and returns the replies as
 * a flow. Calls go from single text, to a list of chat pairs, to the message-level overload: each
 * step adds context, and the last one builds the request. The pair-level overload puts the system
 * prompt first and any rules text second, ahead of the conversation. Model id and sampling
 * settings are read from the chat and app settings services when the request is built, with fixed
 * defaults for any value that is missing.
 */
package com.syderix.sberai.service.chat

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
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
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService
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

    /**
     * chatPairs must not be empty, because last() throws on an empty list; the reply is tied to
     * the id of the last pair.
     */
    suspend fun getAnswer(
        chatId: UUID,
        chatPairs: List<ChatPair>,
        codeSnippet: CodeSnippet? = null,
        singleCall: Boolean = false,
        rules: List<Rule> = emptyList()
    ): Flow<ClientChatService.Response> {
        val messageId = chatPairs.last().id
        val messages = chatPairs
            .flatMap { it.toRequestMessages() }
            .toMutableList()
        // This runs before anything is inserted at index 0, so it reads the context of the newest
        // conversation message, not of a prompt.
        val attachedFiles = messages.lastOrNull()?.context.orEmpty()
        // The rules message goes in at index 0 first and the system message after it, so the final
        // order is system, rules, conversation.
        rulesService.buildRulesContent(rules)?.let { messages.add(0, ChatRequest.Message("user", it)) }
        // Example: a snippet with an empty file path and no attached files gives false, so only
        // the nested-fence rule is sent.
        val hasFileContext = !codeSnippet?.filePath.isNullOrEmpty() || attachedFiles.isNotEmpty()
        // The nested-fence rule is always sent; the file-path rule only when there is file context.
        val systemPrompt = if (hasFileContext) "$NESTED_FENCE_PROMPT\n\n$FILE_PATH_PROMPT" else NESTED_FENCE_PROMPT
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
        // A new random id means every call starts its own conversation.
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
        // The lambda is handed to the client, so model settings and the usage flag are read when
        // the client applies it, not when getAnswer is called.
        val requestBuilder: ChatRequestBuilder.() -> Unit = {
            chatId(chatId)
            messageId(messageId)
            messages(messages)
            applySelectedChatModelSettings()
            includeUsage(Feature.CHAT_TOKEN_USAGE.isEnabled())
        }

        val chatFlowService = TellaVanClientService.client.chat()

        // With singleCall, the one full response is wrapped in a one-item flow, so callers handle
        // both modes the same way.
        return if (singleCall) {
            val response = chatFlowService.send(requestBuilder)
            return listOf(response).asFlow()
        } else {
            chatFlowService.flow(requestBuilder)
        }
    }
}

private const val FILE_PATH_PROMPT = """RULE: When generating code blocks, if the file path is known from the context or attached files, ALWAYS include the exact file path after the language identifier in this format:
```language path/to/file.ext
code content
```
Example:
```java src/main/java/Main.java
public class Main {
    // code
}
```"""

private const val NESTED_FENCE_PROMPT = """RULE: When a code block itself contains fenced code blocks (e.g. showing markdown examples), use 4 backticks for the outer fence:
````markdown
Example:
```python
print("hello")
```
````"""

/**
 * When no app setting matches the selected id, or a field is null, defaults apply: for example, a
 * missing entry gives temperature 0.2, topP 0.95, n 2, and maxTokens 2048, while still sending the
 * selected id.
 */
fun ChatRequestBuilder.applySelectedChatModelSettings(): ChatRequestBuilder = apply {
    val settings = service<ChatSettingsService>()
    val modelId = settings.getChatModel()

    val appSettings = service<AppSettingsService>()
    val model = appSettings.chatModelSettings.firstOrNull { it.id == modelId }

    model(modelId)
    temperature(model?.aiApi?.temperature ?: 0.2)
    topP(model?.aiApi?.topP ?: 0.95)
    n(model?.aiApi?.n ?: 2)
    maxTokens(model?.aiApi?.maxTokens ?: 2048)
}

/**
 * Uses the same lookup by selected model id as applySelectedChatModelSettings and falls back to
 * 262144 when there is no matching model or no window size.
 */
fun currentAskModelContextWindowSize(): Long {
    val settings = service<ChatSettingsService>()
    val modelId = settings.getChatModel()

    val appSettings = service<AppSettingsService>()
    val model = appSettings.chatModelSettings.firstOrNull { it.id == modelId }

    return model?.pluginSide?.contextWindowSize?.toLong() ?: 262144L
}
