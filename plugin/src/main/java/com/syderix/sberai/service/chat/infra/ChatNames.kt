/*
 * Builds a chat title from the last request; Java sees these top-level members as class ChatKt.
 */
@file:JvmName("ChatKt")

package com.syderix.sberai.service.chat.infra

import com.intellij.openapi.util.text.StringUtil
import com.syderix.sberai.client.chat.model.ChatPair

private const val MAX_CHAT_NAME_LENGTH = 40
const val MAX_CHAT_CHARS = 500 * 1024

fun List<ChatPair>.toChatName(): String? {
    // Null on an empty list or missing content; longer text is cut to at most 40 characters,
    // ending in an ellipsis.
    return lastOrNull()?.request?.rawContent?.let { StringUtil.shortenTextWithEllipsis(it, MAX_CHAT_NAME_LENGTH, 0) }
}
