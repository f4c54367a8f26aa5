/*
 * Describes one action attached to a notification, typed as button or link, with a description and
 * a link that defaults to null when none is given.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class NotificationActionsInner(
    @get:JsonProperty("action_type")
    val actionType: ActionType,
    @get:JsonProperty("description")
    val description: String,
    @get:JsonProperty("link")
    val link: String? = null,
) {
    enum class ActionType(val value: String) {
        @JsonProperty("button")
        BUTTON("button"),

        @JsonProperty("link")
        LINK("link"),
    }
}
