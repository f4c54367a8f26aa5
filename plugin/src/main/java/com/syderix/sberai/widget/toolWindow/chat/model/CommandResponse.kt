/*
 * Models a command read by Jackson from snake_case JSON, ignoring unknown keys: a required name
 * plus a description and a parameter list that default to empty when absent. Each Parameter
 * likewise has a name, a description and a map of choices.
 */
package com.syderix.sberai.widget.toolWindow.chat.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class CommandResponse(
    val name: String,
    val description: String = "",
    val vars: List<Parameter> = listOf()
) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Parameter(
        val name: String,
        val description: String = "",
        val choices: Map<String, List<String>> = mapOf()
    )
}
