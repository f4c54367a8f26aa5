package com.syderix.sberai.client.chat.model

import java.util.UUID

data class ChatPair(
    val id: UUID = UUID.randomUUID(),
    val request: UserRequest,
    val response: AssistantResponse? = null
) {
    fun toRequestMessages(): List<ChatRequest.Message> {
        val result = mutableListOf<ChatRequest.Message>()

        // Every "@name" becomes "@[name](id)". Names are replaced longest first, so one name that
        // starts another cannot rewrite the longer mention first.
        var processedText = request.rawContent

        // Turn "@name" mentions into links to their context entries
        request.context.sortedByDescending { it.name?.length ?: 0 }.forEach { c ->
            processedText = processedText.replace("@${c.name}", "@[${c.name}](${c.id})")
        }

        result.add(
            ChatRequest.Message(
                Role.USER.label,
                processedText,
                context = request.context
            )
        )
        // With no response yet, only the user message is sent.
        if (response != null) {
            result.add(
                ChatRequest.Message(
                    Role.ASSISTANT.label,
                    response.rawContent
                )
            )
        }
        return result
    }

    fun totalChars(): Int {
        return request.totalChars() + (response?.totalChars() ?: 0)
    }
}
