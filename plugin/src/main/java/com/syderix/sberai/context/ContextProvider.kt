/*
 * Declares the service that retrieves context elements for a request, prepares search
 * asynchronously and reports indexing progress to listeners. Companion helpers look it up as a
 * project service and fall back to a no-op provider when none is registered.
 */
package com.syderix.sberai.context

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job

interface ContextProvider {
    suspend fun retrieve(request: ContextRequest): List<ContextElement>

    fun prepareForSearchAsync(): Job

    fun addListener(disposable: Disposable, listener: IndexingListener)

    companion object {
        // Requests that are not project-scoped get an empty list without any provider lookup.
        suspend fun retrieve(request: ContextRequest) =
            if (request is ProjectContextRequest) getInstance(request.project).retrieve(request) else emptyList()

        fun prepareForSearchAsync(project: Project) = getInstance(project).prepareForSearchAsync()

        fun addProjectIndexListener(project: Project, disposable: Disposable, listener: IndexingListener) =
            getInstance(project).addListener(disposable, listener)

        private fun getInstance(project: Project): ContextProvider =
            project.getService(ContextProvider::class.java) ?: DummyContextProvider()
    }
}
