/*
 * Jackson-mapped model of one usage limit: a metric, its maximum and current amounts as
 * BigDecimal, a reset time kept as a plain string, and an optional model name.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class UsageLimit (

    @get:JsonProperty("metric")
    val metric: Metric,

    @get:JsonProperty("max")
    val max: java.math.BigDecimal,

    @get:JsonProperty("current")
    val current: java.math.BigDecimal,

    @get:JsonProperty("reset_time_utc")
    val resetTimeUtc: String,

    @get:JsonProperty("model")
    val model: kotlin.String? = null
) {

    /**
     * Each constant maps to the identical uppercase JSON string through its JsonProperty name.
     */
    enum class Metric(val value: kotlin.String) {

        @JsonProperty(value = "DTU_TOTAL") DTU_TOTAL("DTU_TOTAL"),
        @JsonProperty(value = "DTU_IN") DTU_IN("DTU_IN"),
        @JsonProperty(value = "DTU_OUT") DTU_OUT("DTU_OUT"),
        @JsonProperty(value = "MTU_TOTAL") MTU_TOTAL("MTU_TOTAL"),
        @JsonProperty(value = "MTU_IN") MTU_IN("MTU_IN"),
        @JsonProperty(value = "MTU_OUT") MTU_OUT("MTU_OUT")
    }
}
