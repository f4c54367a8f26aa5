/*
 * One generated choice within a completion: its index and text, plus an optional finish reason,
 * log probabilities and the stop string it matched, all defaulting to null.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class CompletionResponseChoicesInner(

    @get:JsonProperty("index")
    val index: Int,

    @get:JsonProperty("text")
    val text: String,

    @get:JsonProperty("finish_reason")
    val finishReason: CompletionResponseChoicesInner.FinishReason? = null,

    @get:JsonProperty("logprobs")
    val logprobs: Any? = null,

    @get:JsonProperty("matched_stop")
    val matchedStop: String? = null

) {

    /**
     * Values: stop,length,content_filter
     */
    enum class FinishReason(val value: String) {
        /**
         * Each constant's JsonProperty sets its JSON name, which matches its value field, so
         * Jackson uses the lowercase wire strings.
         */
        @JsonProperty("stop") STOP("stop"),
        @JsonProperty("length") LENGTH("length"),
        @JsonProperty("content_filter") CONTENT_FILTER("content_filter");
    }

}
