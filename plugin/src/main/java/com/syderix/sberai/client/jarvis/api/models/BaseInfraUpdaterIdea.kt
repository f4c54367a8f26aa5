package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Обновление IDE
 */
data class BaseInfraUpdaterIdea(

    @get:JsonProperty("url")
     val url: java.net.URI? = null
)
