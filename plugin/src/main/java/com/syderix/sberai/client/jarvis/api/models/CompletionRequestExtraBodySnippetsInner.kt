/*
 * Pairs a required file name with its required content, each serialized by Jackson under its own
 * JSON key.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class CompletionRequestExtraBodySnippetsInner(
    @get:JsonProperty("filename")
    val filename: String,

    @get:JsonProperty("content")
    val content: String,
)
