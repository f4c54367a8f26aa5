/*
 * Hub section pairing a required list of hubs with a required list of allowed origin strings.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ExtensionsHubSection(

    @get:JsonProperty("hubs")
    val hubs: List<ExtensionsHubSectionHubsInner>,

    @get:JsonProperty("allowed_origins")
    val allowedOrigins: List<String>

)
