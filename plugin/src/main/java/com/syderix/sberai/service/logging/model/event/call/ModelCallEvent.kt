/*
 * Carries one completion model call as an immutable event. extension() lays out every field as an
 * ordered map, and toString() prints that same map, so the logged text and the payload list the
 * same fields.
 */
package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.PredictionInfo
import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.UUID

/**
 * One completion model call: its timings, the context sent and the predictions received.
 */
class ModelCallEvent(
    uuid: UUID?,
    val generationTimeMs: Long,
    val modelTimeMs: Long,
    val inferenceTimeMs: Long,
    val context: String,
    val postContext: String?,
    val language: String,
    val predictions: Set<PredictionInfo>,
    val scope: String,
    val multilineScope: Boolean,
    val offset: Int,
    val line: Int,
    val column: Int,
    val astNodeType: Int,
) : BasePluginEvent<Map<String, Any?>>(uuid) {

    /**
     * linkedMapOf keeps the keys in the order written here; a null postContext is kept as a key
     * with a null value.
     */
    override fun extension(): Map<String, Any?> = linkedMapOf(
        "generationTimeMs" to generationTimeMs,
        "modelTimeMs" to modelTimeMs,
        "inferenceTimeMs" to inferenceTimeMs,
        "context" to context,
        "postContext" to postContext,
        "language" to language,
        "predictions" to predictions,
        "scope" to scope,
        "multilineScope" to multilineScope,
        "offset" to offset,
        "line" to line,
        "column" to column,
        "astNodeType" to astNodeType,
    )

    /**
     * The map is built again on each call; predictions print through their own toString.
     */
    override fun toString(): String = "ModelCallEvent(extension=${extension()})"
}
