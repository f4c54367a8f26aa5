/*
 * Holds one completion telemetry event, written by Jackson with snake_case property names. Most
 * fields are mutable and default to null, so they can be filled in after the event is built.
 * Events sort by how their prediction was used. A lookup user choice can be turned into a
 * prediction status through the nested mapping.
 */
package com.syderix.sberai.service.logging.model.event.saluteye

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.service.logging.model.event.call.LookupPluginEvent

/**
 * For example, contextLength is written as context_length and metricVersion as metric_version.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class CompletionEvent(
    val context: String?,
    val contextLength: String?,
    var postContextLength: String? = null,
    val language: String,
    var pluginVersion: String? = null,
    var modelRequestStatus: ModelRequestStatus? = null,
    var mode: Type? = null,
    var predictionUseStatus: PredictionStatus? = PredictionStatus.IGNORE,
    var predictionsQuantity: String? = null,
    var predictions: List<Prediction> = listOf(),
    var shownPredictionsQuantity: String? = null,
    var analyzedPredictionsQuantity: String? = null,
    var selectedSuggestionIndex: String? = null,
    var selectedSuggestionProbability: String? = null,
    var selectedSuggestionLen: String? = null,
    var selectedLinesQuantity: String? = null,
    var offset: String? = null,
    var newOffset: String? = null,
    var requestStatusFlag: RequestStatusFlag? = null,
    var experimentFlag: String? = null,
    var hypothesisName: String? = null,
    var moreSuggestionsUsedFlag: String? = null,
    var ragStatus: String? = null,
    var ragSources: String? = null,
    var contextStatus: String? = null,
    val metricVersion: String = "102",
    var autoindexNewFilesFolders: String? = null,
    var useGitignore: String? = null,
    var useCodebaseIndex: String? = null,
    var useOpenedTabs: String? = null,
    var useExtraFolders: String? = null,
) : SaluteEyeEventProperties, Comparable<CompletionEvent> {
    /**
     * A null status counts as IGNORE. IGNORE is the last constant, so a GIGA_CODE event sorts
     * before an ESC event, which sorts before an unset one.
     */
    override fun compareTo(other: CompletionEvent): Int {
        return (predictionUseStatus ?: PredictionStatus.IGNORE).compareTo(other.predictionUseStatus ?: PredictionStatus.IGNORE)
    }

    enum class Type {
        LOOKUP, INLINE
    }

    enum class RequestStatusFlag {
        ASYNC, CACHE, TIMEOUT, NULL
    }

    enum class ModelRequestStatus {
        SUCCESS, ERROR
    }

    /**
     * The declaration order is the sort order used by compareTo, so reordering these constants
     * changes how events sort.
     */
    enum class PredictionStatus {
        GIGA_CODE, GIGA_CODE_PART, ESC, IDE, NONE, SCROLL, IGNORE;

        companion object {
            /**
             * The when has no else branch, so it covers every UserChoice constant, and a new
             * constant needs a mapping here before the code compiles. This mapping never yields
             * GIGA_CODE_PART, ESC, SCROLL or IGNORE.
             */
            fun from(userChoice: LookupPluginEvent.UserChoice): PredictionStatus =
                when (userChoice) {
                    LookupPluginEvent.UserChoice.NOTHING -> NONE
                    LookupPluginEvent.UserChoice.TELLAVAN -> GIGA_CODE
                    LookupPluginEvent.UserChoice.IDE -> IDE
                }
        }
    }
}
