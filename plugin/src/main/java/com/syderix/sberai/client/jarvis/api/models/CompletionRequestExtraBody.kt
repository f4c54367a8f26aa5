package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Parameters sent nested under the request's extra_body key rather than at the top level. All are
 * optional and default to null.
 */
data class CompletionRequestExtraBody(
    // Limit the number of top tokens considered for sampling.
    @get:JsonProperty("top_k")
    val topK: Int? = null,

    // Penalize repeated tokens
    @get:JsonProperty("repetition_penalty")
    val repetitionPenalty: Double? = null,

    @get:JsonProperty("filename")
    val filename: String? = null,

    // Programming language of the completion.
    @get:JsonProperty("language")
    val language: String? = null,

    // Name of the enclosing project.
    @get:JsonProperty("project_name")
    val projectName: String? = null,

    // Code file snippets to provide context for your code
    @get:JsonProperty("snippets")
    val snippets: List<CompletionRequestExtraBodySnippetsInner>? = null,

    // Maximum number of lines to complete.
    @get:JsonProperty("max_lines")
    val maxLines: Int? = null,
)
