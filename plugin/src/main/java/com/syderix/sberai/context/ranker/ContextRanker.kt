package com.syderix.sberai.context.ranker

import com.syderix.sberai.context.ChatContextRequest
import com.syderix.sberai.context.ContextElement

/**
 * Interface for ranking context elements by relevance.
 */
interface ContextRanker {

    /**
     * Sorts elements by relevance.
     * Reorders context elements according to their relevance score.
     */
    fun rank(request: ChatContextRequest, contexts: List<ContextElement>): List<ContextElement>
}
