package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.entity.AIAgentStorageKey
import com.syderix.sberai.agent.AgentStorage

/**
 * Agent storage addressed both by the plug-in's own keys and by Koog storage keys.
 */
interface AIAgentStorage : AgentStorage {
    suspend fun <T : Any> set(key: AIAgentStorageKey<T>, value: T)

    suspend fun <T : Any> get(key: AIAgentStorageKey<T>): T?

    suspend fun <T : Any> remove(key: AIAgentStorageKey<T>): T?
}
