package com.syderix.sberai.widget.toolWindow.chat

/**
 * Navigating history of user prompts.
 */
interface PromptHistory {
    /** Goes to the previous prompt. */
    fun prev()
    /** Goes to the next prompt. */
    fun next()
}
