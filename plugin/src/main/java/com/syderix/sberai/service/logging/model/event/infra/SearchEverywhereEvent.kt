/*
 * Describes a Search Everywhere query as a plugin event, identified by a fresh random UUID.
 */
package com.syderix.sberai.service.logging.model.event.infra

import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.UUID

data class SearchEverywhereEvent(
    val query: String,
    val providedByPlugin: Boolean
) : BasePluginEvent<Map<String, Any>>(UUID.randomUUID()) {
    /**
     * Builds a new two-entry map on every call, keyed query and providedByPlugin.
     */
    override fun extension(): Map<String, Any> = buildMap {
        this["query"] = query
        this["providedByPlugin"] = providedByPlugin
    }

    override fun toString(): String = "SemanticSearchEvent(extension=" + extension() + ")"
}
