/*
 * Request body with a project path, a focused file, an offset and the opened files; kebab-case
 * naming writes keys such as project-path and focused-tab.
 */
package com.syderix.sberai.service.context.model

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategies.KebabCaseStrategy::class)
data class ExtractContextRequest(
    val projectPath: String,
    val focusedTab: FileItem,
    val offset: Int,
    val openedTabs: List<FileItem>
)
