package com.syderix.sberai.agent.koog

/**
 * Metadata of a single provider response: the HTTP [statusCode], whether the token limit was
 * exhausted ([tokenLimitExhausted]), and the reported token [usage], if any.
 */
data class LlmResponseMeta(
    val statusCode: Int,
    val tokenLimitExhausted: Boolean = false,
    val usage: LlmTokenUsage? = null
)
