/*
 * Describes a model's capabilities as optional latency, reasoning and modality values. Each enum
 * constant maps to a fixed lowercase JSON string.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * All three fields default to null, so a capability that is not given stays absent.
 */
data class ModelCapabilities(

    @get:JsonProperty("latency")
    val latency: Latency? = null,

    @get:JsonProperty("reasoning")
    val reasoning: Reasoning? = null,

    @get:JsonProperty("modalities")
    val modalities: List<Modalities>? = null,

) {

    enum class Latency(val value: String){

        @JsonProperty("fast")
        FAST("fast"),

        @JsonProperty("balanced")
        BALANCED("balanced"),

        @JsonProperty("slow-heavy")
        SLOW_HEAVY("slow-heavy");

    }

    enum class Reasoning(val value: String){

        @JsonProperty("basic")
        BASIC("basic"),

        @JsonProperty("extended-thinking")
        EXTENDED_THINKING("extended-thinking"),

        @JsonProperty("deep-reasoning")
        DEEP_REASONING("deep-reasoning");

    }

    /**
     * Modalities is used as a list, so a model can declare several at once, such as image and
     * audio.
     */
    enum class Modalities(val value: String){

        @JsonProperty("image")
        IMAGE("image"),

        @JsonProperty("audio")
        AUDIO("audio"),

        @JsonProperty("video")
        VIDEO("video");

    }

}
