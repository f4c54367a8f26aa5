package com.syderix.sberai.service.logging

import com.syderix.sberai.client.logging.LoggerService
import com.syderix.sberai.client.logging.model.event.ClientSettings
import com.syderix.sberai.client.logging.model.event.TelemetryEvent
import com.syderix.sberai.service.settings.AppSettingsState

/**
 * Attaches the plug-in's current settings to each event that has none, then passes it on.
 */
class EnrichingLoggerService(private val original: LoggerService) : LoggerService {

    override fun logAsync(event: TelemetryEvent) {
        if (event.clientSettings == null) event.clientSettings = clientSettings()
        original.logAsync(event)
    }

    private fun clientSettings(): ClientSettings = with(AppSettingsState.getInstance()) {
        ClientSettings(
            timeout = timeout,
            maxSuggestions = maxSuggestions,
            maxTokens = maxTokens,
            maxRightTokens = maxRightTokens,
            maxTokensFromOpenedFiles = maxTokensFromOpenedFiles,
            contextManagerMode = contextManagerMode.name,
            autoCompletions = autoCompletions,
            enableTestGeneration = enableTestGeneration,
            logEvents = logEvents,
            overrideLocalProperties = overrideLocalProperties,
            isWholeLineReplacement = isWholeLineReplacement,
            sendPostContext = sendPostContext,
            sendFileName = sendFileName,
            cloudIdentify = cloudIdentify,
            completionCaching = completionCaching,
            asyncCompletions = asyncCompletions,
            blockedCommands = blockedCommands,
            pluginInstalledAt = pluginInstalledAt ?: 0
        )
    }
}
