/*
 * Declares the suspend callbacks that an agent run reports to: LLM call start and completion,
 * streamed frames, each tool call's start, success or failure, and the agent's completion or
 * failure. The tool callbacks also receive the AgentStorage, so a listener can keep state between
 * a call's start and its outcome. The token usage, prompt snapshot and history compaction hooks
 * have empty default bodies, so implementers override them only when needed.
 */
package com.syderix.sberai.agent

import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.serialization.JSONElement
import ai.koog.serialization.JSONObject

interface AgentEventsListener {
    suspend fun onLLMCallStarting(agentId: String)

    /**
     * response is nullable, so listeners must handle a completed call that carries no assistant
     * message.
     */
    suspend fun onLLMCallCompleted(runId: String, eventId: String, response: Message.Assistant?);

    suspend fun onLLMStreamingFrameReceived(frame: StreamFrame);

    suspend fun onToolCallStarting(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        agentId: String
    );

    suspend fun onToolCallCompleted(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        toolResult: JSONElement?
    );

    suspend fun onToolCallFailed(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        message: String
    );

    suspend fun onAgentCompleted(agentId: String)
    suspend fun onAgentExecutionFailed(agentId: String)

    suspend fun onTokenUsageUpdated(usedTokens: Long, contextLength: Long) {}

    /**
     * Receives the message history of a prompt.
     */
    suspend fun onPromptSnapshot(messages: List<Message>) {}

    suspend fun onHistoryCompactionStarted() {}

    suspend fun onHistoryCompacted(summary: String, modeReminder: String? = null) {}

    suspend fun onHistoryCompactionFinished() {}

}
