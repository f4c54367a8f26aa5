/*
 * Jackson-mapped model with one optional client timeout in milliseconds, null when absent.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class Timeouts (

    @get:JsonProperty("client_timeout_ms")
    val clientTimeoutMs: kotlin.Int? = null
)
