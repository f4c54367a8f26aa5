/*
 * Jackson model of one streamed chat event, read from snake_case JSON keys with unknown keys
 * ignored; each choice carries an index, a partial delta of content with an optional role, and a
 * finish reason.
 */
package com.syderix.sberai.service.chat.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class ChatEvent(
    val model: String,
    val created: Int,
    val choices: List<Choice>,
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Choice(val index: Int, val delta: Delta, val finishReason: String?)

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Delta(val content: String, val role: String?)
}
