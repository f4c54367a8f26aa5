package com.syderix.sberai.agent

import com.intellij.openapi.Disposable
import kotlinx.coroutines.Job

/**
 * One chat's agent loop, made by an [AgentProvider]: it reads the chat through the state provider it was given and
 * reports everything it does to its [AgentListener]; the caller owns the chat state.
 */
interface Agent : Disposable {
    /** Runs a turn answering [message], which the caller has already added to the chat. */
    fun send(message: Message.UserMessage): Job

    /** Stops the running turn; pending approvals are cancelled. */
    fun stop()

    /** The user's decision on the tool call [toolCallId] that awaits approval. */
    fun approve(toolCallId: String, approved: Boolean)

    /** The user's answers to the questions of the tool call [toolCallId]; null when the user dismissed them. */
    fun answer(toolCallId: String, result: QuestionResult?) {}

    fun isRunning(): Boolean

    /** A summary of the chat so far, to stand for its history in later turns; null when none came. */
    suspend fun compact(): String? = null

    /** The plan file of the agent's plan mode, which the plan card links to; null when the agent has none. */
    val planFile: String? get() = null
}
