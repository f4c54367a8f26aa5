/*
 * No-op fallback provider: it retrieves nothing, ignores listeners and returns an already
 * completed job, so waiting callers proceed immediately.
 */
package com.syderix.sberai.context

import com.intellij.openapi.Disposable
import kotlinx.coroutines.Job

class DummyContextProvider : ContextProvider {
    override suspend fun retrieve(request: ContextRequest) = emptyList<ContextElement>()

    override fun prepareForSearchAsync(): Job = Job().apply { complete() }

    override fun addListener(disposable: Disposable, listener: IndexingListener) = Unit
}
