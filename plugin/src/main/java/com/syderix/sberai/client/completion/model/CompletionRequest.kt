package com.syderix.sberai.client.completion.model

import com.syderix.sberai.client.config.model.Configuration

/**
 * A completion request; only the first instance is sent. A null model sends an empty model name and
 * the server defaults.
 */
data class CompletionRequest(
    val instances: Set<Instance> = emptySet(),
    val model: Configuration.Model? = null,
) {
    /** Text around the caret plus the request options. */
    data class Instance(
        val maxSuggestions: Int,
        val language: String,
        val context: String,
        val fileName: String,
        val postContext: String? = null,
        val multilineScope: Boolean = true,
        val scope: String? = null,
        val continueFilter: Boolean = true,
        val wholeLineReplacement: Boolean = false,
        val userId: String? = null,
        val numSuggestions: Int = 1,
        val snippets: List<FileItem>? = null,
        val extendedMatching: Boolean? = null,
        val moreSuggestions: Boolean = false,
        val additionalFiles: List<FileItem> = emptyList(),
        val experiments: List<String> = emptyList(),
        val project: String? = null,
    )
}
