/*
 * Declares a subagent's prompt, model id, and allowed and disallowed tool names.
 */
package com.syderix.sberai.agent

/**
 * A named subagent declaration.
 */
interface Subagent {
    val name: String

    val description: String

    val prompt: String

    val modelId: String

    val tools: List<String>
    val disallowedTools: List<String>
}
