/*
 * Carries per-model limits for the plugin under snake_case JSON names: codebase index and snippet
 * caps, left and right context sizes in characters, context window size, and whether parallel tool
 * calls are supported.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field defaults to null except supportsParallelToolCalls, which defaults to true.
 */
data class ModelPluginSide(

    @get:JsonProperty("max_codebase_index_files")
    val maxCodebaseIndexFiles: Int? = null,

    @get:JsonProperty("max_codebase_snippets")
    val maxCodebaseSnippets: Int? = null,

    @get:JsonProperty("max_codebase_snippet_size_bytes")
    val maxCodebaseSnippetSizeBytes: Int? = null,

    @get:JsonProperty("max_left_context_size_chars")
    val maxLeftContextSizeChars: Int? = null,

    @get:JsonProperty("max_right_context_size_chars")
    val maxRightContextSizeChars: Int? = null,

    @get:JsonProperty("context_window_size")
    val contextWindowSize: Int? = null,

    @get:JsonProperty("supports_parallel_tool_calls")
    val supportsParallelToolCalls: Boolean? = true,

)
