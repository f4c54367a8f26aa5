package com.syderix.sberai.widget.toolWindow.chat.model

/**
 * The mode a chat runs in: ASK answers questions, AGENT works with tools; ALL stands for both.
 */
enum class ChatMode {
    ASK,
    AGENT,
    ALL,
}
