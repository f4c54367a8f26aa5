/*
 * Before the VFS applies a batch of events, keeps the changed non-directory files that may be
 * indexed. Afterwards, launches indexProvider once for each open project whose content holds any
 * of them.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * After files change on disk, hands the changed indexable files of each open project to
 * [indexProvider], in [scope].
 */
class SemanticSearchFileChangeListener(
    private val scope: CoroutineScope,
    private val indexProvider: suspend (Project, List<VirtualFile>) -> Unit,
) : AsyncFileListener {
    override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        // Events without a file are dropped. If nothing is left, returning null means the batch
        // needs no applier.
        val files = events.mapNotNull { it.file }.filter { !it.isDirectory && isAllowedToIndex(it) }
        if (files.isEmpty()) return null
        return object : AsyncFileListener.ChangeApplier {
            override fun afterVfsChange() {
                for (project in ProjectManager.getInstance().openProjects) {
                    // Files deleted by the change are no longer valid and are left out.
                    val own = files.filter { it.isValid && ProjectFileIndex.getInstance(project).isInContent(it) }
                    if (own.isNotEmpty()) scope.launch { indexProvider(project, own) }
                }
            }
        }
    }
}
