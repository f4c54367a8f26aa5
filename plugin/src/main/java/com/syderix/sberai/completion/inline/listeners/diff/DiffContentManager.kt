/*
 * Keeps one diff entity per virtual file in a process-wide map, and a later set replaces the
 * earlier one; DiffPanelEditor's Accept reads it back by the tab's file.
 */
package com.syderix.sberai.completion.inline.listeners.diff

import com.intellij.openapi.vfs.VirtualFile

object DiffContentManager {

    private val contentMap = mutableMapOf<VirtualFile, DiffContentEntity>()

    /**
     * content1 is the text Accept looks for in originalFile's document, and content2 is the
     * default replacement.
     */
    data class DiffContentEntity(
        val content1: String = "",
        val content2: String = "",
        val prompt: String = "",
        val originalFile: VirtualFile? = null,
        val showRegenerateAndPrompt: Boolean = false
    )

    fun setContentForFile(file: VirtualFile, entity: DiffContentEntity) {
        contentMap[file] = entity
    }

    fun getContentForFile(file: VirtualFile): DiffContentEntity? {
        return contentMap[file]
    }


}
