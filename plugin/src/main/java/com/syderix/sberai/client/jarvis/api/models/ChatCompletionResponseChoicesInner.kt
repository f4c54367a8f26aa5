package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @param index Index of completion result.
 * @param finishReason Reason the response finished.
 * @param matchedStop Token ID of the stop token, if the response was completed because of it.
 */
data class ChatCompletionResponseChoicesInner(
    @get:JsonProperty("index")
    val index: Int,

    @get:JsonProperty("message")
    val message: ChatCompletionResponseChoicesInnerMessage? = null,

    @get:JsonProperty("delta")
    val delta: ChatCompletionResponseChoicesInnerDelta? = null,

    @get:JsonProperty("finish_reason")
    val finishReason: ChatCompletionResponseChoicesInner.FinishReason? = null,

    @get:JsonProperty("logprobs")
    val logprobs: kotlin.Any? = null,

    @get:JsonProperty("matched_stop")
    val matchedStop: kotlin.Int? = null
) {

    /**
    * Reason the response finished.
    *
    * Values: stop,length,content_filter
    */
    enum class FinishReason(val value: kotlin.String) {

        @JsonProperty("stop") STOP("stop"),
        @JsonProperty("length") LENGTH("length"),
        @JsonProperty("content_filter") CONTENT_FILTER("content_filter"),

    }

}
