/*
 * Project-level service holding a coroutine scope given to it by the platform, so semantic search
 * work shares one scope per project.
 */
package com.syderix.sberai.context.embeddings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class SemanticSearchCoroutineScope(private val cs: CoroutineScope) : Disposable {
    override fun dispose() {
    }

    companion object {
        fun getScope(project: Project): CoroutineScope {
            return project.service<SemanticSearchCoroutineScope>().cs
        }
    }
}
