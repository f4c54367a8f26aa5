/*
 * Declares stepping backward and forward through earlier prompts.
 */
package com.syderix.sberai.widget.toolWindow.chat

interface PromptHistory {
    fun previous()
    fun next()
}
