/*
 * Jackson-mapped wrapper holding one required endpoint URI under the JSON key url.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class InfraEndpoint (
        @get:JsonProperty(value = "url")
        val url: URI
)
