package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.Serializable

/**
 * Typed arguments for the skill loading tool.
 */
@Serializable
data class SkillToolArgs(
    @property:LLMDescription("The name of the skill to load")
    val name: String,
)
