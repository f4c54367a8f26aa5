/*
 * An event payload whose only field is its metric version, defaulting to 1, written by Jackson
 * with snake_case property names.
 */
package com.syderix.sberai.testgen.events

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class TestgenClosedEvent(
    override val metricVersion: Int = METRIC_VERSION,
) : TestgenEventProperties {

    companion object {

        private const val METRIC_VERSION = 1

    }

}
