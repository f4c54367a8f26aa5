/*
 * Describes one text replacement as a serializable value, using snake_case JSON keys and giving
 * the model each field's meaning through LLMDescription.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input that omits replace_all yields false.
 */
@Serializable
data class Edit(
    @property:LLMDescription("The text to replace")
    @SerialName("old_string")
    val oldString: String,
    @property:LLMDescription("The text to replace it with")
    @SerialName("new_string")
    val newString: String,
    @property:LLMDescription("Replace all occurrences of old_string (default false).")
    @SerialName("replace_all")
    val replaceAll: Boolean = false
)
