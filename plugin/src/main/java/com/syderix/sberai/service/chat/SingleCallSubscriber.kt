/*
 * Collects a streamed chat completion into one assistant reply that is delivered in a single
 * callback. Each data line before the [DONE] marker is parsed as a ChatEvent, and its first
 * choice's content is appended to a buffer. On [DONE], the buffer is split into chat messages and
 * merged back into one ChatMessage with position ONLY and a fresh id, which is then passed to
 * onMessage. onFinish runs when the publisher completes or fails.
 */
package com.syderix.sberai.service.chat

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.chat.ChatRequestService.MessagePosition
import com.syderix.sberai.service.chat.model.ChatEvent
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.ChatRequest
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.chat.model.toChatMessages
import com.syderix.sberai.util.ObjectMapperUtils
import java.util.UUID
import java.util.concurrent.Flow

class SingleCallSubscriber(
    private val replyToId: String? = null,
    private val codeSnippet: CodeSnippet? = null,
    private val onMessage: (ChatMessage, MessagePosition) -> Unit,
    private val onFinish: Runnable,
) : Flow.Subscriber<String?> {
    /**
     * Set once [DONE] is seen; later items are ignored, so onMessage fires at most once.
     */
    private var done = false
    private val buffer = StringBuilder()
    override fun onSubscribe(subscription: Flow.Subscription) {
        // Unbounded demand lets the publisher push every line without further request calls.
        subscription.request(Long.MAX_VALUE)
    }

    /**
     * Errors are logged, and onFinish is run so the request is known to have ended.
     */
    override fun onError(throwable: Throwable?) {
        logger.warn("Error while loading chat response", throwable)
        onFinish.run()
    }

    override fun onComplete() {
        onFinish.run()
    }

    override fun onNext(item: String?) {
        if (item == null || item.isNullOrBlank() || done) return
        // Skip the six-character "data: " event prefix
        val formatted = item.drop(6)
        if (formatted.trim() == "[DONE]") {
            done = true
            val processedMessages = ChatRequest.Message.assistantMessage(buffer).toChatMessages().map { it.copy(replyToId = replyToId) }

            val text = processedMessages.joinToString("\n") { it.text.toString() }
            // Code blocks from all parts are newline-joined, so "a" and "b" give "a\nb"; with no
            // code, the field stays null.
            val code = processedMessages.mapNotNull { it.code }.takeIf { it.isNotEmpty() }
                ?.joinToString("\n")?.ifEmpty { null }
            val rawContent = processedMessages.joinToString("\n") { it.rawContent ?: "" }
            onMessage(
                ChatMessage(
                    text,
                    code,
                    ChatMessage.Role.ASSISTANT,
                    rawContent,
                    id = UUID.randomUUID().toString(),
                    replyToId = replyToId,
                    codeSnippet = codeSnippet
                ), MessagePosition.ONLY
            )
            return
        }
        // Each line before [DONE] is expected to be ChatEvent JSON; only the first choice's delta
        // content is kept.
        val delta = ObjectMapperUtils.getInstance().readValue(formatted, ChatEvent::class.java)
        buffer.append(delta.choices.first().delta.content)
    }

    companion object {
        private val logger = Logger.getInstance(StreamSubscriber::class.java)
    }
}
