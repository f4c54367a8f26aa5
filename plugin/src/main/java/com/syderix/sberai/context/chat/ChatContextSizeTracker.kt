/*
 * Decides which message contexts fit into a chat request under a token budget. On construction it
 * counts the tokens of the optional code snippet and of every message's raw content, then tries to
 * admit each context of the last message. Later calls to addIfWithinLimit admit more contexts in
 * order, each only if the running total stays below the limit. includedContexts returns a copy of
 * the admitted set.
 */
package com.syderix.sberai.context.chat

import com.syderix.sberai.client.chat.model.ChatRequest
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.context.token.SimpleTokenCounter
import com.syderix.sberai.service.chat.infra.Chat

class ChatContextSizeTracker(
    private val codeSnippet: CodeSnippet?,
    private val chat: Chat,
    private val maxTokenLimit: Int = 20000,
) {
    private val _includedContextSet = mutableSetOf<ChatRequest.Message.Context>()
    private val tokenCounter = SimpleTokenCounter(4)

    private var currentTokenCount: Int = 0

    /**
     * Runs after the field initializers above; counting must come first so that admission already
     * accounts for the snippet and the chat history.
     */
    init {
        calculateInitialTokenCount()
        addAvailableContextsFromLastMessage()
    }

    val includedContexts: List<ChatRequest.Message.Context>
        get() = _includedContextSet.toList()

    fun addIfWithinLimit(contexts: List<ChatRequest.Message.Context>) {
        contexts.forEach { addIfWithinLimit(it) }
    }

    /**
     * The check is inclusive: at 19990 tokens, a 10-token context reaches 20000 and is rejected.
     */
    fun isLimitExceeded(additionalTokens: Int = 0): Boolean =
        currentTokenCount + additionalTokens >= maxTokenLimit

    private fun addIfWithinLimit(context: ChatRequest.Message.Context) {
        val tokens = context.tokensCount()
        if (!isLimitExceeded(tokens)) {
            _includedContextSet.add(context)
            currentTokenCount += tokens
        }
    }

    private fun calculateInitialTokenCount() {
        codeSnippet?.let { currentTokenCount += tokenCounter.count(it.code) }
        chat.messages.forEach { currentTokenCount += tokenCounter.count(it.request.rawContent) }
    }

    private fun addAvailableContextsFromLastMessage() {
        if (isLimitExceeded()) return
        chat.messages.lastOrNull()?.request?.context?.forEach { addIfWithinLimit(it) }
    }

    private fun ChatRequest.Message.Context.tokensCount(): Int =
        tokenCounter.count(content) + (name?.let { tokenCounter.count(it) } ?: 0)
}
