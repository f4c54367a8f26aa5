/*
 * Reports that cached completions were used. extension() copies the context, the optional
 * post-context, the language, the prediction set and the cache size into a new map on each call,
 * and toString() prints that map.
 */
package com.syderix.sberai.service.logging.model.event

import com.syderix.sberai.service.logging.model.PredictionInfo
import java.util.UUID

class CompletionCacheUsedEvent(
    uuid: UUID?,
    val context: String,
    val postContext: String?,
    val language: String,
    val predictions: Set<PredictionInfo>,
    private val cacheSize: Int
) : BasePluginEvent<Map<String, Any?>>(uuid) {

    override fun extension(): Map<String, Any?> {
        val extension = mutableMapOf<String, Any?>()
        extension["context"] = context
        // postContext is nullable, which is why the map's values are typed Any?.
        extension["postContext"] = postContext
        extension["language"] = language
        extension["predictions"] = predictions
        extension["cacheSize"] = cacheSize
        return extension
    }

    override fun toString(): String {
        return "CompletionCacheUsedEvent(extension=${extension()})"
    }
}
