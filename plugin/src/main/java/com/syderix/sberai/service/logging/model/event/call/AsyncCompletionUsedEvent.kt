/*
 * Records one use of an asynchronous completion as a logging event. The constructor fixes the
 * editor context, language, offered predictions and the offsets and document modification stamps
 * from before and after, and hands the base event a fresh random UUID. extension() flattens these
 * into a map that keeps insertion order, and toString() reuses that map.
 */
package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.LinkedHashMap
import java.util.UUID

data class AsyncCompletionUsedEvent(
    val context: String,
    val postContext: String?,
    val language: String,
    val predictions: Set<PredictionInfo>,
    val oldOffset: Int,
    val newOffset: Int,
    val oldModificationStamp: Long,
    val newModificationStamp: Long,
) : BasePluginEvent<Map<String, Any?>>(UUID.randomUUID()) {
    /**
     * A LinkedHashMap keeps keys in put order, so the payload lists fields in declaration order,
     * and a null postContext is kept as an entry.
     */
    override fun extension(): Map<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            put("context", context)
            put("postContext", postContext)
            put("language", language)
            put("predictions", predictions)
            put("oldOffset", oldOffset)
            put("newOffset", newOffset)
            put("oldModificationStamp", oldModificationStamp)
            put("newModificationStamp", newModificationStamp)
        }
    }

    override fun toString(): String =
        "AsyncCompletionUsedEvent(extension=${extension()})"
}
