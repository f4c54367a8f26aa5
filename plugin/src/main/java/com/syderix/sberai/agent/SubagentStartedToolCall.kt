package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Marks where a subagent began; the pair to SubagentFinishedToolCall.
 */
data class SubagentStartedToolCall(
    override val id: String,
    override val arguments: String,
) : SystemToolCall() {
    @get:JsonIgnore override val toolName: String = "system_subagent_start"

    @get:JsonIgnore override val toolDisplayName: String = toolName
}
