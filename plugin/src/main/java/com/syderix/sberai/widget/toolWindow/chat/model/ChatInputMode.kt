package com.syderix.sberai.widget.toolWindow.chat.model

/**
 * What the chat input sends: a question (ASK), an agent task (AGENT) or an agent task in plan mode (PLAN).
 */
enum class ChatInputMode {
    ASK,
    AGENT,
    PLAN,
}
