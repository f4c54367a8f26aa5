package com.syderix.sberai.agent

import java.util.NoSuchElementException

/**
 * Values are typed by their AgentDataKey, so reads return the key's type; getValue differs from
 * get only by throwing when unset.
 */
interface AgentStorage {
    /**
     * Stores [value] for [key].
     */
    suspend fun <T : Any> set(key: AgentDataKey<T>, value: T)

    /**
     * Returns the value for [key], or `null` if not set.
     */
    suspend fun <T : Any> get(key: AgentDataKey<T>): T?

    /**
     * Returns the value for [key], throwing [NoSuchElementException] if not set.
     */
    suspend fun <T : Any> getValue(key: AgentDataKey<T>): T = get(key) ?: throw NoSuchElementException("Key $key not found in storage")

    /**
     * Removes the value for [key] and returns it.
     */
    suspend fun <T : Any> remove(key: AgentDataKey<T>): T?

    /**
     * Clears all the data stored in this storage.
     */
    suspend fun clear()
}
