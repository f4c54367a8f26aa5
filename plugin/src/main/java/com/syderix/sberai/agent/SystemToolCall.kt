package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException

/**
 * A tool call the agent itself handles. It is done as soon as it is made: its status is always
 * SUCCESS, it carries no result or error, and status or error changes leave it as is.
 */
sealed class SystemToolCall : ToolCall() {
    abstract val arguments: String

    @get:JsonIgnore
    override val status: ToolCallStatus get() = ToolCallStatus.SUCCESS

    @get:JsonIgnore
    override val result: Any? get() = null

    @get:JsonIgnore
    override val errorMessage: String? get() = null

    @get:JsonIgnore
    override val errorDisplayMessage: String? get() = null

    override fun withStatus(status: ToolCallStatus): ToolCall = this

    override fun withError(error: ToolCallException): ToolCall = this
}
