/*
 * Builds the metric event for a testgen session start from an AbstractSession, recording where it
 * began, the code element's kind and the language's log value in snake_case.
 */
package com.syderix.sberai.testgen.events

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
internal data class TestgenSessionStartedEvent(
  override val sessionId: String,
  override val metricVersion: Int,
  val source: Source,
  val scope: String,
  val language: String,
) : TestgenSessionEventProperties {

    companion object {
        private const val METRIC_VERSION = 1

        /**
         * A null code element or null kind gives an empty scope string; otherwise the kind is
         * upper-cased, so "method" becomes "METHOD".
         */
        fun from(session: AbstractSession) = TestgenSessionStartedEvent(
            sessionId = session.id.toString(),
            metricVersion = METRIC_VERSION,
            source = when (session.origin) {
                // Only Gutter and Search map to a Source, and any other origin throws
                // IllegalArgumentException.
                TestgenStartedFrom.Gutter -> Source.GUTTER

                TestgenStartedFrom.Search -> Source.SEARCH

                else -> throw IllegalArgumentException("Unknown origin: ${session.origin}")
            },
            scope = session.testableElement.codeElement?.kind.orEmpty().uppercase(),
            language = session.language.logValue,
        )
    }

    enum class Source {
        GUTTER, SEARCH
    }
}
