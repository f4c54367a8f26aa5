/*
 * Holds a completion response read from JSON, where snake_case keys map onto properties and
 * unknown keys are ignored; every property has a default, so missing keys fall back to it.
 */
package com.syderix.sberai.completion.lookup

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class CompletionResult(
    val completions: List<TellaVanCompletion> = emptyList(),
    val callTimeoutMs: Long = 0,
    val incompleteScope: Boolean = false,
    val ragStatus: String = "[]",
    val ragSources: String = "",
    val cached: Boolean = false,
) {
    /**
     * Empty only when there are no completions and the timeout is zero; for example, no
     * completions with callTimeoutMs 500 is not empty.
     */
    val isEmpty: Boolean
        get() = completions.isEmpty() && callTimeoutMs == 0L

    companion object {
        fun empty() = CompletionResult(emptyList(), 0L)
    }
}
