/*
 * Pairs a file name with its text; kebab-case naming leaves these single-word keys unchanged.
 */
package com.syderix.sberai.service.context.model

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.KebabCaseStrategy::class)
data class FileItem(
    val filename: String,
    val content: String
)
