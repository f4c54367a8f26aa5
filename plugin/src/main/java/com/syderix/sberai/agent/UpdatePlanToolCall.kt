/*
 * A plan update that the agent records for itself; as a SystemToolCall it always reads SUCCESS and
 * carries no result.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore

data class UpdatePlanToolCall(
    override val id: String,
    override val arguments: String,
) : SystemToolCall() {
    @get:JsonIgnore override val toolName: String = "system_update_plan"

    @get:JsonIgnore override val toolDisplayName: String = toolName
}
