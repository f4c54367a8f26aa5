package com.syderix.sberai.client.config.model

/**
 * Smallest maxTokens among completion models, else among chat models, else 2000. For example,
 * completion [null] and chat [1024, 512] give 512.
 */
public val Configuration.maxTokens: Int
    get() = completion.models.mapNotNull { m -> m.aiApi.maxTokens }.minOrNull()
        ?: chat.models.mapNotNull { m -> m.aiApi.maxTokens }.minOrNull()
        ?: 2000

public val Configuration.Model.hasValidUrl: Boolean
    get() = !url.isNullOrEmpty()

public val Configuration.AgentConfig.hasModelsWithUrl: Boolean
    get() = models.any { m -> m.hasValidUrl }

/**
 * Only empty URLs fail this check. A whitespace-only URL passes.
 */
public fun Configuration.isValid(): Boolean =
    this.chat.url.length > 0 &&
            this.completion.url.length > 0 &&
            this.auth.url.length > 0 &&
            this.logger.url.length > 0
