/*
 * Describes one model entry: its identifier, display name, endpoint URL, generation parameters,
 * optional capability tags and a private flag. Nested types keep parameters and capabilities
 * grouped so a whole model can be compared or copied as one value object.
 */
package com.syderix.sberai.agent

data class Model(
    val id: String,
    val name: String,
    val url: String,
    val params: Params,
    val capabilities: Capabilities? = null,
    val `private`: Boolean = false,
) {
    /**
     * The three timeouts are nullable and have no defaults, so callers must state them;
     * socketTimeoutMs is an Int while the other two are Long.
     */
    data class Params(
        val maxTokens: Int,
        val n: Int,
        val stream: Boolean,
        val temperature: Double,
        val topP: Double,
        val topK: Int,
        val frequencyPenalty: Double,
        val presencePenalty: Double,
        val repetitionPenalty: Double,
        val connectTimeoutMs: Long?,
        val connectionRequestTimeoutMs: Long?,
        val socketTimeoutMs: Int?,
        val supportsParallelToolCalls: Boolean = true,
        val contextLength: Int = 128_000
    )

    data class Capabilities(
        val latency: Latency? = null,
        val reasoning: Reasoning? = null,
        val modalities: List<Modalities>? = null
    ) {
        /**
         * Each constant carries a lowercase hyphenated string that differs from its name, such as
         * SLOW_HEAVY and "slow-heavy".
         */
        enum class Latency(val value: String) {
            FAST("fast"),
            BALANCED("balanced"),
            SLOW_HEAVY("slow-heavy")
        }

        enum class Reasoning(val value: String) {
            BASIC("basic"),
            EXTENDED_THINKING("extended-thinking"),
            DEEP_REASONING("deep-reasoning")
        }

        enum class Modalities(val value: String) {
            IMAGE("image"),
            AUDIO("audio"),
            VIDEO("video")
        }
    }
}
