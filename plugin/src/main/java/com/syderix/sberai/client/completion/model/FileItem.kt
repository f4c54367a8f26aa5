/*
 * Pairs a file name with its content, and kebab-case naming leaves these single-word property
 * names unchanged in JSON.
 */
package com.syderix.sberai.client.completion.model

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.KebabCaseStrategy::class)
data class FileItem(
  val filename: String,
  val content: String
)
