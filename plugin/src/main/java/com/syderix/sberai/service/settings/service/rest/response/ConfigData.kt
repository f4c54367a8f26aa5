/*
 * One returned configuration: its id and content, with nullable experiment and case ids.
 */
package com.syderix.sberai.service.settings.service.rest.response

data class ConfigData(
    val id: String,
    val content: String,
    val experimentId: String?,
    val caseId: String?
)
