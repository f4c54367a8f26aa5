/*
 * Request body naming a service and the configuration ids to fetch for it.
 */
package com.syderix.sberai.service.settings.service.rest.request

data class MultipleConfigsRequest(
    val ids: List<String>,
    val service: String
)
