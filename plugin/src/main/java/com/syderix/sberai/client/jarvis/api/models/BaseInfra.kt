package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Инфраструктурная конфигурация.
 *
 * @param feedback Настройки для каналов обратной связи
 */
data class BaseInfra(

    @get:JsonProperty("auth")
     val auth: InfraEndpoint,

    @get:JsonProperty("account")
     val account: BaseInfraAccount,

    @get:JsonProperty("updater")
     val updater: BaseInfraUpdater,

    @get:JsonProperty("logger")
     val logger: InfraEndpoint,

    @get:JsonProperty("landing")
     val landing: InfraEndpoint,

    @get:JsonProperty("docs")
     val docs: InfraEndpoint,

    @get:JsonProperty("vendor")
     val vendor: InfraEndpoint,

    @get:JsonProperty("load")
     val load: InfraEndpoint? = null,

    @get:JsonProperty("limits")
     val limits: InfraEndpoint? = null,

    @get:JsonProperty("events")
     val events: BaseInfraEvents? = null,

    @get:JsonProperty("feedback")
     val feedback: List<FeedbackItemInner>? = null
)
