/*
 * Maps the hyphenated JSON keys left-context and right-context onto two text fields.
 */
package com.syderix.sberai.service.context.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ContextManagerResponse(
    @JsonProperty("left-context") val leftContext: String,
    @JsonProperty("right-context") val rightContext: String
)
