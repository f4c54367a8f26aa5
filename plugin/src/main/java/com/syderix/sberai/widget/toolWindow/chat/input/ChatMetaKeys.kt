package com.syderix.sberai.widget.toolWindow.chat.input

/**
 * Keys that open completion in the chat input. A key with [wholeText] completes the whole line
 * (it must start the line); otherwise it completes the word it starts.
 */
enum class ChatMetaKeys(val key: String, val wholeText: Boolean) {
    COMMANDS("/", true),
    FILES("@", false),
    PROMPTS("#", true),
}

internal fun getMetaKeyFromPrefix(prefix: String): ChatMetaKeys? = ChatMetaKeys.entries.firstOrNull { prefix.startsWith(it.key) }
