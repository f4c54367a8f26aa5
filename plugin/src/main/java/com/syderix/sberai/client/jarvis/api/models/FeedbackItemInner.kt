/*
 * Jackson-mapped feedback entry pairing a link of one kind with its description; none of the three
 * properties is nullable or defaulted.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

data class FeedbackItemInner (
        @get:JsonProperty(value = "type")
        val type: FeedbackItemInner.Type,

@get:JsonProperty(value = "url")
        val url: URI,

@get:JsonProperty(value = "description")
        val description: String
) {
    /**
     * Values: chat,support,account
     */
    enum class Type(val value: String) {
    @JsonProperty(value = "chat") CHAT("chat"),@JsonProperty(value = "support") SUPPORT("support"),@JsonProperty(value = "account") ACCOUNT("account");
    }
}
