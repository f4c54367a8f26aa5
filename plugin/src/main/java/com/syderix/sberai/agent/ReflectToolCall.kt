/*
 * Holds the raw arguments string of a system reflect call, and reuses its tool name as the display
 * name.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore

data class ReflectToolCall(
    override val id: String,
    override val arguments: String,
) : SystemToolCall() {
    @get:JsonIgnore
    override val toolName: String = "system_reflect"

    @get:JsonIgnore
    override val toolDisplayName: String = toolName
}
