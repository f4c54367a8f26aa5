/*
 * Carries extra sampling settings nested under extra_body, defaulting to top_k -1 and
 * repetition_penalty 1.0.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ChatCompletionRequestExtraBody (

    @get:JsonProperty("top_k") val topK: kotlin.Int? = -1,

    @get:JsonProperty("repetition_penalty") val repetitionPenalty: kotlin.Double? = 1.0

)
