package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * AI тестировщик
 */
data class BaseConfigTestgen(

    @get:JsonProperty("url")
     val url: java.net.URI? = null
)
