/*
 * Describes one generation in a session as a snake_case event, keeping the session id, the example
 * count and the yes/no flags as strings. from() builds it from a session. It picks REGENERATE when
 * the session is flagged as a regeneration. It reduces the session and global configurations to
 * one example count and three flags for whether examples or instructions are present.
 */
package com.syderix.sberai.testgen.events

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.testgen.api.session.AbstractSession

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class TestgenGenerationEvent(
    override val sessionId: String,
    override val metricVersion: Int,
    val generationType: GenerationType = GenerationType.GENERATE,
    val contextCollected: String,
    val sessionTestExamplesCount: String,
    val sessionInstructionsUsed: String,
    val globalTestExamplesUsed: String,
    val globalInstructionsUsed: String,
) : TestgenSessionEventProperties {

    enum class GenerationType {
        GENERATE,
        REGENERATE;
    }

    companion object {
        private const val METRIC_VERSION = 1

        /**
         * Flags become "true" or "false" and the count its decimal text; three session examples
         * and no global instructions give sessionTestExamplesCount "3" and globalInstructionsUsed
         * "false".
         */
        fun from(session: AbstractSession, contextCollected: Boolean): TestgenGenerationEvent =
            TestgenGenerationEvent(
                sessionId = session.id.toString(),
                metricVersion = METRIC_VERSION,
                generationType = if (session.isRegeneration) GenerationType.REGENERATE else GenerationType.GENERATE,
                contextCollected = contextCollected.toString(),
                sessionTestExamplesCount = session.config.examples.size.toString(),
                sessionInstructionsUsed = (session.config.instructions.isNotEmpty()).toString(),
                globalTestExamplesUsed = (session.globalConfig.examples.isNotEmpty()).toString(),
                globalInstructionsUsed = (session.globalConfig.instructions.isNotEmpty()).toString(),
            )
    }
}
