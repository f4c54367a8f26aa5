/*
 * Embedding service settings: endpoint, model name, a per-request limit and a version, all
 * nullable and null by default.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class BaseConfigEmbeddings(
    @get:JsonProperty("url")
    val url: URI? = null,

    @get:JsonProperty("model")
    val model: String? = null,

    @get:JsonProperty("max_per_rq")
    val maxPerRq: Int? = null,

    @get:JsonProperty("version")
    val version: Int? = null)
