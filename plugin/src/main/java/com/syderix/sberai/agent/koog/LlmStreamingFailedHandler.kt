package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.streaming.LLMStreamingFailedContext

// Streaming failures are ignored.
fun onLlmStreamingFailed(
    context: LLMStreamingFailedContext
) {}
