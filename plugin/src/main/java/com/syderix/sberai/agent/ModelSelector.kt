/*
 * Checks model capabilities against optional latency and reasoning ranges and required modalities,
 * and scores how far they fall outside those ranges. matches is a pass/fail filter, and distanceTo
 * sums per-range ordinal gaps. The companion holds preset selectors, with ANY imposing no
 * constraint.
 */
package com.syderix.sberai.agent

import com.syderix.sberai.agent.Model.Capabilities
import com.syderix.sberai.agent.Model.Capabilities.Latency
import com.syderix.sberai.agent.Model.Capabilities.Modalities
import com.syderix.sberai.agent.Model.Capabilities.Reasoning

data class ModelSelector(
    val latency: ClosedRange<Latency>? = null,
    val reasoning: ClosedRange<Reasoning>? = null,
    val modalities: List<Modalities> = emptyList(),
    val routesOffExplicitPick: Boolean = false,
    val preference: Preference = Preference.MOST_CAPABLE,
) {
    enum class Preference { MOST_CAPABLE, LEAST_CAPABLE }

    /**
     * A null capabilities object passes only when no range is set and modalities is empty.
     */
    fun matches(capabilities: Capabilities?): Boolean {
        if (!supportsModalities(capabilities)) return false
        // If the capability latency is null, the elvis returns false from matches before the range
        // check.
        if (latency != null && (capabilities?.latency ?: return false) !in latency) return false
        if (reasoning != null && (capabilities?.reasoning ?: return false) !in reasoning) return false
        return true
    }

    fun supportsModalities(capabilities: Capabilities?): Boolean =
        modalities.all { capabilities?.modalities?.contains(it) == true }

    /**
     * Adds the distances for latency and reasoning; an unset range adds nothing.
     */
    fun distanceTo(capabilities: Capabilities?): Int =
        rangeDistance(latency, capabilities?.latency) +
            rangeDistance(reasoning, capabilities?.reasoning)

    companion object {
        val ANY: ModelSelector = ModelSelector()

        val EXPLORER: ModelSelector = ModelSelector(
            latency = Latency.FAST..Latency.FAST,
            reasoning = Reasoning.BASIC..Reasoning.EXTENDED_THINKING,
            routesOffExplicitPick = true,
            preference = Preference.LEAST_CAPABLE,
        )

        val PLANNER: ModelSelector = ModelSelector(
            reasoning = Reasoning.DEEP_REASONING..Reasoning.DEEP_REASONING,
        )

        val VISION: ModelSelector = ModelSelector(
            modalities = listOf(Modalities.IMAGE),
        )

        val MAIN: ModelSelector = ModelSelector(
            latency = Latency.FAST..Latency.BALANCED,
            reasoning = Reasoning.BASIC..Reasoning.EXTENDED_THINKING,
        )

        private const val UNKNOWN_PENALTY = 100

        // Distance is the gap in enum ordinals to the nearer range end, and 0 inside the range.
        // For a range with ordinals 1..2, a value with ordinal 4 gives 4 - 2 = 2, and a value with
        // ordinal 0 gives 1. A missing value costs 100.
        private fun <E : Enum<E>> rangeDistance(range: ClosedRange<E>?, value: E?): Int {
            if (range == null) return 0
            if (value == null) return UNKNOWN_PENALTY
            return when {
                value.ordinal < range.start.ordinal -> range.start.ordinal - value.ordinal
                value.ordinal > range.endInclusive.ordinal -> value.ordinal - range.endInclusive.ordinal
                else -> 0
            }
        }
    }
}
