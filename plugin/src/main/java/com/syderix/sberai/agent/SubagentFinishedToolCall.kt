/*
 * Records a subagent's solution submission as a system tool call, with raw arguments and a failure
 * flag.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore

data class SubagentFinishedToolCall(
    override val id: String,
    override val arguments: String,
    val failed: Boolean = false,
) : SystemToolCall() {
    @get:JsonIgnore override val toolName: String = "system_subagent_submit_solution"
    /**
     * The display name repeats the identifier.
     */
    @get:JsonIgnore override val toolDisplayName: String = toolName
}
