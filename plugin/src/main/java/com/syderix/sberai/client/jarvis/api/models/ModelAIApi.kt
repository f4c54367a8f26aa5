/*
 * Holds a model's generation settings: penalties, token and completion counts, streaming flag, and
 * sampling controls temperature, top_p and top_k. The getter annotations give each one a
 * snake_case JSON name.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field except maxLines must be passed in; maxLines defaults to null.
 */
data class ModelAIApi(

    @get:JsonProperty("frequency_penalty")
    val frequencyPenalty: Double,

    @get:JsonProperty("max_tokens")
    val maxTokens: Int,

    @get:JsonProperty("n")
    val n: Int,

    @get:JsonProperty("presence_penalty")
    val presencePenalty: Double,

    @get:JsonProperty("stream")
    val stream: Boolean,

    @get:JsonProperty("temperature")
    val temperature: Double,

    @get:JsonProperty("top_p")
    val topP: Double,

    @get:JsonProperty("top_k")
    val topK: Int,

    @get:JsonProperty("repetition_penalty")
    val repetitionPenalty: Double,

    @get:JsonProperty("max_lines")
    val maxLines: Int? = null,

)
