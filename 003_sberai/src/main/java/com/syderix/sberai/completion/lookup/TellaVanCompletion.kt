/*
 * Holds one completion variant read from snake_case JSON, with unknown keys ignored and mutable
 * fields. Creation time and weight mode are set once in the class body when the object is built,
 * so later changes to prefix leave weightMode as it was.
 */
package com.syderix.sberai.completion.lookup

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.util.Language
import java.time.Instant

/**
 * Вариант завершения из ответа TellaVan
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class TellaVanCompletion(
    var completion: String,
    var prefix: String?,
    var weight: Double,
    var realProbability: Double,
    var language: Language,
    var incompleteScope: Boolean,
    var shown: Boolean = false,
    var analyzed: Boolean = false,
    var usedFlags: List<String> = emptyList()
) {
    val time: Instant = Instant.now()
    /**
     * A null or empty prefix gives FORCE; a prefix such as "fo" gives STANDARD.
     */
    val weightMode: WeightMode = if (prefix.isNullOrEmpty()) WeightMode.FORCE else WeightMode.STANDARD

    enum class WeightMode {
        FORCE,
        STANDARD
    }
}
