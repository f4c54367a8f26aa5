/*
 * Immutable snapshot of client settings for telemetry events; Jackson writes each property in
 * snake_case, so maxTokensFromOpenedFiles becomes max_tokens_from_opened_files.
 */
package com.syderix.sberai.client.logging.model.event

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Every property has a default (zero, empty string or false), so ClientSettings() with no
 * arguments is valid.
 */
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy::class)
data class ClientSettings(
    val timeout: Long = 0,
    val maxSuggestions: Int = 0,
    val maxTokens: Int = 0,
    val maxRightTokens: Int = 0,
    val maxTokensFromOpenedFiles: Int = 0,
    val contextManagerMode: String = "",
    val autoCompletions: Boolean = false,
    val enableTestGeneration: Boolean = false,
    val logEvents: Boolean = false,
    val overrideLocalProperties: Boolean = false,
    val isWholeLineReplacement: Boolean = false,
    val sendPostContext: Boolean = false,
    val sendFileName: Boolean = false,
    val cloudIdentify: Boolean = false,
    val completionCaching: Boolean = false,
    val asyncCompletions: Boolean = false,
    val blockedCommands: String = "",
    val pluginInstalledAt: Long = 0
)
