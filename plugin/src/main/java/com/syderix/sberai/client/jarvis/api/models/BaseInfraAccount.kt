package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Адреса для сервисов учетки
 */
data class BaseInfraAccount(

    @get:JsonProperty("signin")
     val signin: InfraEndpoint,

    @get:JsonProperty("signin_gitverse")
     val signinGitverse: InfraEndpoint,

    @get:JsonProperty("connect_ai_factory_url")
     val connectAiFactoryUrl: InfraEndpoint? = null
)
