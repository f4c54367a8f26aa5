/*
 * Builds a chat whose last message already carries one named context, then offers three more
 * contexts to the tracker in a single call and checks which are admitted and how further room is
 * judged against a 20-token limit.
 */
package com.syderix.sberai.context.chat

import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.ChatRequest.Message.Context
import com.syderix.sberai.client.chat.model.UserRequest
import com.syderix.sberai.service.chat.infra.Chat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Chat context admission by token count (4 characters a token). */
class ChatContextSizeTrackerTest {
    /**
     * The content is chars copies of "x", so a context costs chars / 4 tokens, plus its name when
     * one is given.
     */
    private fun context(id: String, chars: Int, name: String? = null) = Context(id, "file", "$id.kt", "x".repeat(chars), name)

    @Test
    fun `contexts are admitted while the message, the last message's contexts and names stay under the limit`() {
        val attached = context("attached", 16, name = "attached")
        val chat = Chat(messages = listOf(ChatPair(request = UserRequest("q".repeat(40), context = listOf(attached)))))
        // 10 tokens of message, then 4 + 2 of the attached context: 16 of 20.
        val tracker = ChatContextSizeTracker(null, chat, maxTokenLimit = 20)
        // 40 characters are 10 tokens, and 16 + 10 passes 20, so it is refused; the contexts after
        // it are still tried.
        val tooBig = context("big", 40)
        // 12 characters are 3 tokens, and no name adds nothing, so the total goes from 16 to 19.
        val fits = context("fits", 12)
        val reachesLimit = context("exact", 4)
        tracker.addIfWithinLimit(listOf(tooBig, fits, reachesLimit))
        // The last message's own context leads the list, ahead of the ones admitted by the call.
        assertEquals(listOf(attached, fits), tracker.includedContexts)
        assertTrue(tracker.isLimitExceeded(1), "19 + 1 reaches the limit, which counts as exceeded")
    }
}
