package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.agent.AgentStartingContext

// When the main agent starts, points the shared storage at that agent's own storage.
fun setAgentStorageDelegate(it: AgentStartingContext, storage: AIAgentStorage) {
    // Only an agent whose id is exactly "agent 'main'" sets the delegate; the cast throws unless
    // storage is an AgentStorageImpl.
    if (it.context.agentId == "agent 'main'") (storage as AgentStorageImpl).delegate = it.context.storage
}
