/*
 * Models a chat completion request body for Jackson: a required model name and message list, plus
 * optional sampling settings and a nested extra body. Each property is written under the
 * snake_case name in its getter's JsonProperty, and the enum constants under their lowercase
 * annotated names.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Omitted arguments give stream false, n 1, zero penalties and MEDIUM reasoning effort, while
 * maxTokens, topP, temperature, user and extraBody stay null.
 */
data class ChatCompletionRequest (

    @get:JsonProperty("model") val model: kotlin.String,

    @get:JsonProperty("messages") val messages: kotlin.collections.List<ChatCompletionRequestMessagesInner>,

    @get:JsonProperty("stream") val stream: kotlin.Boolean? = false,

    @get:JsonProperty("frequency_penalty") val frequencyPenalty: kotlin.Double? = 0.0,

    @get:JsonProperty("max_tokens") val maxTokens: kotlin.Int? = null,

    @get:JsonProperty("top_p") val topP: Double? = null,

    @get:JsonProperty("n") val n: kotlin.Int? = 1,

    @get:JsonProperty("presence_penalty") val presencePenalty: kotlin.Double? = 0.0,

    @get:JsonProperty("temperature") val temperature: Double? = null,

    @get:JsonProperty("user") val user: kotlin.String? = null,

    @get:JsonProperty("reasoning_effort") val reasoningEffort: ChatCompletionRequest.ReasoningEffort? = ReasoningEffort.MEDIUM,

    @get:JsonProperty("extra_body") val extraBody: ChatCompletionRequestExtraBody? = null

) {

    /**
     * Values: MINIMAL,LOW,MEDIUM,HIGH
     */
    enum class ReasoningEffort(val value: kotlin.String) {

        /**
         * Each value string matches its constant's JsonProperty name.
         */
        @JsonProperty("minimal") MINIMAL("minimal"),

        @JsonProperty("low") LOW("low"),

        @JsonProperty("medium") MEDIUM("medium"),

        @JsonProperty("high") HIGH("high");
    }

}
