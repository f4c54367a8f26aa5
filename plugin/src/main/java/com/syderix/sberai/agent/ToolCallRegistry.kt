/*
 * Keeps ToolCallData by tool call id in a ConcurrentHashMap. A null id is stored under the
 * empty-string key, so every call without an id shares one slot. Per-key updates go through
 * computeIfAbsent or computeIfPresent, and each of these runs atomically for its key.
 */
package com.syderix.sberai.agent

import java.util.concurrent.ConcurrentHashMap

/** Thread-safe registry for tool call data, keyed by tool call id. */
class ToolCallRegistry {
    private val dataById = ConcurrentHashMap<String, ToolCallData>()

    fun register(data: ToolCallData) {
        // This replaces any existing entry with the same id.
        dataById[data.toolCallId ?: ""] = data
    }

    fun getOrRegister(toolCallId: String?, create: () -> ToolCallData): ToolCallData =
        dataById.computeIfAbsent(toolCallId ?: "") { create() }

    fun get(toolCallId: String?): ToolCallData? = dataById[toolCallId ?: ""]

    fun markRejected(toolCallId: String?) {
        // The record is immutable, so a flagged copy replaces it. An absent id leaves the map
        // unchanged.
        dataById.computeIfPresent(toolCallId ?: "") { _, data -> data.copy(rejected = true) }
    }

    fun remove(toolCallId: String?): ToolCallData? = dataById.remove(toolCallId ?: "")

    fun clear() {
        dataById.clear()
    }

    fun isEmpty(): Boolean = dataById.isEmpty()
}
