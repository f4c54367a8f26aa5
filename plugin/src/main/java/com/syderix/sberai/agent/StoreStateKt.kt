@file:JvmName("StoreStateKt")

package com.syderix.sberai.agent

/**
 * Null when the chat has no messages yet.
 */
fun StoreState.lastMessage(): Message? = chatState.messages.lastOrNull()

val StoreState.activeToolCall: ToolCall? get() = chatState.activeToolCall

fun StoreState.findAwaitingApprovalToolCall(): ToolCall? = chatState.findAwaitingApprovalToolCall()

val StoreState.isAwaitingApproval: Boolean get() = chatState.isAwaitingApproval()

/** The state of a new store: an empty chat, under [id] when given. */
fun toStoreState(id: java.util.UUID?): StoreState = StoreState(chatState = id?.let { AgentChatState(id = it) } ?: AgentChatState())

/** A chat saved by the older chat panel, as an agent chat: each request and answer become a user and an assistant message. */
@Suppress("UNUSED_PARAMETER")
fun com.syderix.sberai.service.chat.infra.Chat.toAgentChatStorage(project: com.intellij.openapi.project.Project): AgentChatState =
    AgentChatState(
        id = id,
        chatName = name,
        messages = messages.flatMap { pair ->
            listOfNotNull(
                Message.UserMessage(pair.request.rawContent, id = pair.id.toString()),
                pair.response?.let { Message.AssistantMessage(content = it.rawContent, reaction = it.reaction) },
            )
        },
    )
