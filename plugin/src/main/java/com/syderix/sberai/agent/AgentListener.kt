package com.syderix.sberai.agent

/**
 * What an [Agent] reports while it runs a turn; the receiver applies it to the chat state (usually an AgentChatStore).
 * Calls come from the agent's worker threads.
 */
interface AgentListener {
    /** Streamed or final text of the current assistant message. */
    fun onAssistantMessage(message: Message.AssistantMessage)

    /** A tool call was made or changed status (PREPARING, RUNNING, AWAITING_APPROVAL, SUCCESS, FAILED, REJECTED); [subagentId] names the subagent run that made a new call. */
    fun onToolCall(toolCall: ToolCall, subagentId: String? = null)

    /** A tool result kept in the chat, e.g. the file content an edit left behind. */
    fun onToolResult(result: Message.ToolMessage)

    fun onTokenUsage(usedTokens: Long, contextLength: Long) {}

    /** The model-side history after the last call, serialized. */
    fun onHistory(serialized: String) {}

    /** The turn ended: normally, [stopped] by the user (error null), or failed with [error]. */
    fun onFinished(error: Throwable?, stopped: Boolean = false)
}
