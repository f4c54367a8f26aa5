package com.syderix.sberai.context

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

/**
 * A source of context elements; the retrievers are extensions, and a request goes to those that
 * accept it.
 */
interface ContextRetriever {
    fun isApplicable(request: ContextRequest): Boolean

    suspend fun retrieve(request: ContextRequest): Flow<ContextElement>

    companion object {
        private val EP = ExtensionPointName.create<ContextRetriever>("com.syderix.sberai.contextRetriever")

        fun getContextRetrievers(request: ContextRequest): List<ContextRetriever> =
            EP.extensionList.filter { it.isApplicable(request) }
    }
}
