/*
 * Response body that wraps the list of returned configurations.
 */
package com.syderix.sberai.service.settings.service.rest.response

data class MultipleConfigsResponse(
    val configurations: List<ConfigData>
)
