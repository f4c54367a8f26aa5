package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * События
 *
 * @param batchSize Размер блока событий (events) [шт]
 */
data class BaseInfraEvents(

    @get:JsonProperty("url")
     val url: java.net.URI? = null,

    @get:JsonProperty("batch_size")
     val batchSize: kotlin.Int? = null
)
