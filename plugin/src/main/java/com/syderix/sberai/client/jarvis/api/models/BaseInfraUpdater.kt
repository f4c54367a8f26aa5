package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Обновления
 */
data class BaseInfraUpdater(

    @get:JsonProperty("versions")
     val versions: InfraEndpoint,

    @get:JsonProperty("idea")
     val idea: BaseInfraUpdaterIdea? = null
)
