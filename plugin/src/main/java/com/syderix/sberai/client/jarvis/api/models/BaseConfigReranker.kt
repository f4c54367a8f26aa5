/*
 * Reranker settings holding only an optional endpoint URL, null by default.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class BaseConfigReranker(
    @get:JsonProperty("url")
    val url: URI? = null,
)
