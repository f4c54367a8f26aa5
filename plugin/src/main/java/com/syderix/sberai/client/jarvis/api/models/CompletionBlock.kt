/*
 * Groups an endpoint URL, timeouts and a model list; each field may be null and defaults to null.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class CompletionBlock(
    @get:JsonProperty("url")
    val url: URI? = null,

    @get:JsonProperty("timeouts")
    val timeouts: Timeouts? = null,

    @get:JsonProperty("models")
    val models: List<Model>? = null,

    )
