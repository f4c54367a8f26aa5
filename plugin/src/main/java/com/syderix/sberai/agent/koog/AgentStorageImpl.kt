/*
 * Lets the plugin's AgentDataKey keys and Koog's own storage keys reach the same Koog
 * AIAgentStorage, which is held in delegate. Calls with an AgentDataKey first turn it into a
 * cached Koog key through unwrap and then forward the call. Calls with a Koog key are forwarded
 * unchanged. delegate must be assigned before any method runs, or the lateinit access throws.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.entity.AIAgentStorageKey
import ai.koog.serialization.typeToken
import com.syderix.sberai.agent.AgentDataKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.typeOf

internal class AgentStorageImpl : AIAgentStorage {
    private val map = ConcurrentHashMap<AgentDataKey<*>, AIAgentStorageKey<*>>()

    // Each AgentDataKey is mapped once to a Koog storage key with the same name.
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> unwrap(key: AgentDataKey<T>): AIAgentStorageKey<T> = map.getOrPut(key) {
        // Every Koog key is built with an Any type token whatever T is, so each AgentDataKey name
        // maps to one untyped slot.
        AIAgentStorageKey<Any>(key.name, typeToken(typeOf<Any>()))
    } as AIAgentStorageKey<T>

    override suspend fun <T : Any> set(key: AgentDataKey<T>, value: T) =
        delegate.set(unwrap(key), value)

    override suspend fun <T : Any> get(key: AgentDataKey<T>): T? =
        delegate.get(unwrap(key))

    override suspend fun <T : Any> remove(key: AgentDataKey<T>): T? =
        delegate.remove(unwrap(key))

    override suspend fun clear() =
        delegate.clear()

    override suspend fun <T : Any> set(key: AIAgentStorageKey<T>, value: T) =
        delegate.set(key, value)

    override suspend fun <T : Any> get(key: AIAgentStorageKey<T>): T? =
        delegate.get(key)

    override suspend fun <T : Any> remove(key: AIAgentStorageKey<T>): T? =
        delegate.remove(key)

    @Volatile
    lateinit var delegate: ai.koog.agents.core.agent.entity.AIAgentStorage
}
