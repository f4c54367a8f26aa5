/*
 * Passes chat requests on to ChatRequestService and records usage counts around each call. One
 * getAnswer overload turns a single text into a new user message and always uses the "CodeChat"
 * model. The other sends a caller-built conversation with a model the caller chooses. Both add to
 * the request counter before sending, and add to the snippet or command counters only when those
 * arguments are present. The response counter goes up only from the onFinish callback, so its
 * count depends on the subscriber reporting that it has finished.
 */
package com.syderix.sberai.service.chat

import com.syderix.sberai.service.chat.model.ChatCommand
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.logging.session.ChatCallEventService

import java.util.UUID

class ChatService(
    private val requestService: ChatRequestService = ChatRequestService()
) {
    /**
     * Sends one prompt with no history and no reply target. singleCall is passed through and
     * chooses how the response is consumed, and onFinish does nothing except count the response.
     */
    fun getAnswer(
        text: String,
        codeSnippet: CodeSnippet? = null,
        singleCall: Boolean = false,
        chatCommand: ChatCommand? = null,
        onError: ((Exception) -> Unit)? = null,
        onMessage: (ChatMessage, ChatRequestService.MessagePosition) -> Unit
    ) {
        // The random UUID gives every prompt its own message id, even when the same text is sent
        // twice.
        val chatMessage = ChatMessage(
            text,
            null,
            ChatMessage.Role.USER,
            text,
            UUID.randomUUID().toString(),
            null
        )

        // The counters are updated before the request is sent, so a call whose HTTP send fails
        // still counts as a request.
        ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.REQUEST_QUANTITY)
        codeSnippet?.let { ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.CODE_SNIPPET) }
        chatCommand?.let { ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.COMMAND_QUANTITY) }

        requestService.getStreamResponse(
            messages = listOf(chatMessage),
            replyToId = null,
            model = "CodeChat",
            codeSnippet = codeSnippet,
            chatCommand = chatCommand,
            singleCall = singleCall,
            onError = onError,
            onMessage = { message, messagePosition -> onMessage(message, messagePosition) },
            onFinish = { ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.RESPONSE_QUANTITY) }
        )

    }

    /**
     * Conversation overload, which always streams because singleCall is fixed to false. model
     * defaults to null but is forced with !!, so passing null throws NullPointerException after
     * the counters have already gone up and before any request is made.
     */
    fun getAnswer(
        messages: List<ChatMessage>,
        replyToId: String? = null,
        model: String? = null,
        codeSnippet: CodeSnippet? = null,
        chatCommand: ChatCommand? = null,
        onError: ((Exception) -> Unit)? = null,
        onFinish: Runnable,
        onMessage: (ChatMessage, ChatRequestService.MessagePosition) -> Unit
    ) {
        ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.REQUEST_QUANTITY)
        codeSnippet?.let { ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.CODE_SNIPPET) }
        chatCommand?.let { ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.COMMAND_QUANTITY) }

        requestService.getStreamResponse(
            messages = messages,
            replyToId = replyToId,
            model = model!!,
            codeSnippet = codeSnippet,
            chatCommand = chatCommand,
            singleCall = false,
            onError = onError,
            onMessage = { message, messagePosition -> onMessage(message, messagePosition) },
            onFinish = { onFinish.run(); ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.RESPONSE_QUANTITY) }
        )
    }
}
