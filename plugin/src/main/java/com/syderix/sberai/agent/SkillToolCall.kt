/*
 * Holds one skill tool call, named by skill and flagged when built in, with a text result; status
 * and error updates return copies, and JSON skips both name properties.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.syderix.sberai.agent.services.ToolCallException
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Вызов инструмента работы со скиллами.
 *
 * @property name Имя скилла.
 * @property isBuiltIn Признак встроенного скилла.
 */
data class SkillToolCall(
    override val id: String,
    val name: String,
    val isBuiltIn: Boolean = false,
    override val status: ToolCallStatus = ToolCallStatus.PREPARING,
    override val result: String? = null,
    override val errorMessage: String? = null,
    override val errorDisplayMessage: String? = null
) : ToolCall() {

    /**
     * Constant identifier, not written to JSON.
     */
    @get:JsonIgnore
    override val toolName: String = "skill"

    /**
     * Bundle text is fetched per instance, so each copy looks it up again.
     */
    @get:JsonIgnore
    override val toolDisplayName: String = TellaVanBundle.message("giga.code.agent.tool.skill.name")

    /**
     * Only the status changes; name, result and errors carry over.
     */
    override fun withStatus(status: ToolCallStatus): SkillToolCall = copy(
        status = status
    )

    /**
     * Sets both error texts from the exception without touching the status.
     */
    override fun withError(error: ToolCallException): SkillToolCall = copy(
        errorMessage = error.message,
        errorDisplayMessage = error.displayMessage
    )
}
