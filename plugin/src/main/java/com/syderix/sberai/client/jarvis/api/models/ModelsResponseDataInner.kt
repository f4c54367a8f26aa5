/*
 * Describes one model entry from a models listing as a data class that Jackson maps by the
 * snake_case JSON names on its getters.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.math.BigDecimal

data class ModelsResponseDataInner(
    @get:JsonProperty("id")
    val id: String,
    @get:JsonProperty("object")
    val `object`: Object,
    @get:JsonProperty("created")
    val created: Int,
    @get:JsonProperty("owned_by")
    val ownedBy: String,
    @get:JsonProperty("context_length")
    val contextLength: BigDecimal,
) {
    enum class Object(val value: String) {
        @JsonProperty("model")
        MODEL("model"),
    }
}
