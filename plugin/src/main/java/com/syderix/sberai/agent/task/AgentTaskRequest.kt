package com.syderix.sberai.agent.task

import com.syderix.sberai.agent.ModelSelector

/**
 * A request needs either a non-blank systemPrompt or a subagent name that resolves to a non-blank
 * prompt.
 */
data class AgentTaskRequest(
    val id: String,
    val prompt: String,
    val systemPrompt: String? = null,
    /** Named built-in or enabled subagent whose embedded prompt is used when [systemPrompt] is null or blank. */
    val subagent: String? = null,
    val modelId: String? = null,
    val modelSelector: ModelSelector = ModelSelector.MAIN,
)
