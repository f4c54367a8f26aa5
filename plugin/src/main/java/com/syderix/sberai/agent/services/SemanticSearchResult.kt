/*
 * Wraps the list of context elements that a semantic search returns.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.context.ContextElement

data class SemanticSearchResult(
    val items: List<ContextElement>
)
