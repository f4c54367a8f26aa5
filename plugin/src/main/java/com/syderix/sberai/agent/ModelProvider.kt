/*
 * Declares model lookup by id, with a selector that defaults to ANY, plus provider-wide request
 * and mode settings.
 */
package com.syderix.sberai.agent

interface ModelProvider {
    fun findModel(modelId: String, selector: ModelSelector = ModelSelector.ANY): Model?
    fun maxConcurrentRequests(): Int
    fun parallelToolCalls(): Boolean
    fun askMode(): Boolean

    companion object {
        const val AUTO_MODEL_ID = "AUTO"
    }
}
