/*
 * Turns a streamed chat completion into repeated assistant-message updates. Each data line's
 * first-choice content is appended to a buffer. The whole buffer is re-split into chat messages
 * and sent to onMessage with their positions when more than MAX_PENDING_CHARS unsent characters
 * pile up, when a chunk contains a newline, or when [DONE] arrives with unsent text. Ids are kept
 * per message index, so repeated emissions reuse ids. onFinish runs on completion or error.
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

class StreamSubscriber(
    private val replyToId: String? = null,
    private val codeSnippet: CodeSnippet? = null,
    private val onMessage: (ChatMessage, MessagePosition) -> Unit,
    private val onFinish: Runnable,
) : Flow.Subscriber<String?> {
    private val buffer = StringBuilder()
    private val messageIds = mutableListOf<String>()
    private var done = false
    /**
     * Holds the content of the first chunk whose finish reason is "blacklist"; once it is set,
     * every later emission replaces message text with it and flags the message.
     */
    private var blackListReason: String? = null
    /**
     * Counts characters appended since the last emission: a buffer length of 130 with sentChars 20
     * gives 110, which exceeds 100 and triggers an emit.
     */
    private val pendingChars get() = buffer.length - sentChars
    private var sentChars = 0

    override fun onSubscribe(subscription: Flow.Subscription) {
        subscription.request(Long.MAX_VALUE)
    }

    override fun onError(throwable: Throwable?) {
        logger.warn("Error while loading chat response", throwable)
        onFinish.run()
    }

    override fun onComplete() {
        onFinish.run()
    }

    override fun onNext(item: String?) {
        if (item == null || item.isNullOrBlank() || done) return
        val formatted = item.removePrefix("data: ")
        if (formatted.trim() == "[DONE]") {
            done = true
            if (pendingChars > 0) emitMessages()
            return
        }
        val delta = ObjectMapperUtils.getInstance().readValue(formatted, ChatEvent::class.java)
        val deltaText = delta.choices.first().delta.content
        buffer.append(deltaText)
        if (blackListReason == null) {
            val blacklisted = delta.choices.first().finishReason?.equals("blacklist") ?: false
            if (blacklisted) {
                blackListReason = deltaText
            }
        }
        if (pendingChars > MAX_PENDING_CHARS || deltaText.any { it == '\n' }) {
            emitMessages()
        }
    }

    private fun emitMessages() {
        sentChars = buffer.length
        // The whole buffer is re-parsed each time, not just the new part, so earlier messages are
        // sent again with their grown text.
        val processedMessages = ChatRequest.Message.assistantMessage(buffer).toChatMessages().map { it.copy(replyToId = replyToId) }

        // Ids are only appended, never replaced, so message i keeps the id it got on its first
        // emission.
        processedMessages.forEachIndexed { i, msg -> if (i >= messageIds.size) messageIds += UUID.randomUUID().toString() }
        processedMessages.forEachIndexed { i, msg ->
            msg.id = messageIds[i]
            val position = if (processedMessages.size > 1) {
                if (i == 0) {
                    MessagePosition.FIRST
                } else if (i == processedMessages.size - 1) {
                    MessagePosition.LAST
                } else {
                    MessagePosition.MIDDLE
                }
            } else {
                MessagePosition.ONLY
            }
            if (blackListReason != null) {
                msg.text = blackListReason ?: ""
                msg.isBlacklisted = true
            }
            // The codeSnippet is attached only to the message whose position reports isLast.
            onMessage(if (position.isLast()) msg.copy(codeSnippet = codeSnippet) else msg, position)
        }
    }

    companion object {
        private val logger = Logger.getInstance(StreamSubscriber::class.java)
        const val MAX_PENDING_CHARS = 100
    }
}
