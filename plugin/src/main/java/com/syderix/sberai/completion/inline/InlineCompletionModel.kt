/*
 * Records one inline completion request: its source text, language, start time, returned
 * suggestions, and flags and RAG details about how they were produced.
 */
package com.syderix.sberai.completion.inline

import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.util.Language
import java.time.Instant
import java.util.UUID

/**
 * Fields declared var, such as cached, offset and selectedLookup, can be changed after
 * construction.
 */
data class InlineCompletionModel(
    val uuid: UUID,
    val begin: Instant,
    val language: Language,
    val context: String,
    var postContext: String? = null,
    val suggestions: List<TellaVanCompletion>,
    var filename: String? = null,
    var dsImportPresent: Boolean? = null,
    var moreSuggestions: Boolean? = null,
    var cached: Boolean = false,
    var async: Boolean = false,
    var offset: Int = 0,
    var ragStatus: String? = null,
    var ragSources: String? = null,
    var selectedLookup: String? = null
    )
