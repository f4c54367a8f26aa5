/*
 * One completion suggestion read from snake_case JSON, skipping unknown fields, plus local shown
 * and analyzed flags.
 */
package com.syderix.sberai.completion.lookup

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.util.Language
import java.time.Instant

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy::class)
data class TellaVanCompletion(
    var completion: String,
    var prefix: String?,
    var weight: Double,
    var realProbability: Double,
    var language: Language,
    var incompleteScope: Boolean,
    var shown: Boolean = false,
    var analyzed: Boolean = false,
    var usedFlags: List<String> = emptyList(),
    var modelId: String? = null,
) {
    /**
     * Set when the object is built; being outside the constructor, it takes no part in equals, and
     * copy gets a new time.
     */
    val time: Instant = Instant.now()

    /**
     * Fixed at construction: a null or empty prefix gives FORCE, "fo" gives STANDARD, and later
     * changes to prefix leave it unchanged.
     */
    val weightMode: WeightMode = if (prefix.isNullOrEmpty())
        WeightMode.FORCE
    else WeightMode.STANDARD

    enum class WeightMode {
        FORCE, STANDARD
    }
}
