/*
 * Holds a chat's used token count beside its context length.
 */
package com.syderix.sberai.widget.toolWindow.chat.state

data class TokenUsage(
    val usedTokens: Long,
    val contextLength: Long,
)
