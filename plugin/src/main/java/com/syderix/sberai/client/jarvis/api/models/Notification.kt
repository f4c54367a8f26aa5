/*
 * Carries a notification with a title, message, severity, template type and a list of
 * NotificationActionsInner actions, each field mapped by Jackson under its snake_case JSON name.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class Notification(
    @get:JsonProperty("title")
    val title: String,
    @get:JsonProperty("message")
    val message: String,
    @get:JsonProperty("notification_type")
    val notificationType: NotificationType,
    @get:JsonProperty("template_type")
    val templateType: String,
    @get:JsonProperty("actions")
    val actions: List<NotificationActionsInner>,
) {
    enum class NotificationType(val value: String) {
        @JsonProperty("info")
        INFO("info"),

        @JsonProperty("warning")
        WARNING("warning"),

        @JsonProperty("error")
        ERROR("error"),
    }
}
