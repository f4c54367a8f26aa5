/*
 * Request body for the instruct call, serialized by Jackson in InstructiveRequestService.
 * JsonProperty maps the camelCase fields to snake_case keys such as sampling_settings and
 * max_tokens, while inst, count, temperature and sft keep their names.
 */
package com.syderix.sberai.service.generation.instructive.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class InstructiveRequest(
    val inst: String,
    @JsonProperty("sampling_settings")
    val samplingSettings: SamplingSettings,
    @JsonProperty("additional_params")
    val additionalParams: AdditionalParams
) {
    /**
     * PROPERTIES mode makes Jackson bind each constructor parameter by its property name when
     * reading.
     */
    data class SamplingSettings @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        val count: Int,
        @JsonProperty("max_tokens")
        val maxTokens: Int,
        @JsonProperty("top_k")
        val topK: Int,
        @JsonProperty("top_p")
        val topP: Double,
        val temperature: Double
    ) {}

    data class AdditionalParams @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(val sft: Boolean) {}
}
