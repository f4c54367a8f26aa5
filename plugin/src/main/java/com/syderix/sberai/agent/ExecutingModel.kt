package com.syderix.sberai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks the model that the currently executing code is running under.
 */
class ExecutingModel(val modelId: String) : AbstractCoroutineContextElement(ExecutingModel) {
    /**
     * Lets code read coroutineContext[ExecutingModel]; null there means no model is marked.
     */
    companion object Key : CoroutineContext.Key<ExecutingModel>
}
