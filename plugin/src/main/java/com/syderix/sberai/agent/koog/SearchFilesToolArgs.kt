package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Typed arguments for the file content search tool.
 */
@Serializable
data class SearchFilesToolArgs(
    @property:LLMDescription("The Java regular expression pattern to search for in file contents")
    val pattern: String,
    @property:LLMDescription("File or directory to search in. Defaults to current working directory")
    val path: String? = null,
    @property:LLMDescription("Glob pattern to filter files (e.g., \"*.java\", \"**/*.{kt,kts}\", \"src/**/*.xml\")")
    val glob: String? = null,
    @property:LLMDescription("Case insensitive search. Default: false")
    @SerialName("case_insensitive")
    val caseInsensitive: Boolean = false,
    @property:LLMDescription("Enable multiline mode where . matches newlines and patterns can span lines. Default: false")
    val multiline: Boolean = false,
    @property:LLMDescription("Maximum number of matching files to return. Default: unlimited")
    val limit: Int? = null,
)
