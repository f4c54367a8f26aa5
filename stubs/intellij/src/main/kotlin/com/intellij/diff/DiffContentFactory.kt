// Stand-in for the IntelliJ Platform: builds the sides of a diff from text or files.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.EmptyContent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class DiffContentFactory {
    fun create(text: String, type: FileType?): DocumentContent = DocumentContent(DocumentImpl(text), type)

    fun create(project: Project?, text: String, type: FileType?): DocumentContent = create(text, type)

    fun create(project: Project?, file: VirtualFile): DiffContent {
        val document = FileDocumentManager.getInstance().getDocument(file)
            ?: DocumentImpl(runCatching { File(file.path).readText() }.getOrDefault(""))
        return DocumentContent(document, file.fileType)
    }

    fun createEmpty(): DiffContent = EmptyContent()

    companion object {
        // Returns a new factory on each call, where the platform hands out one application
        // service.
        @JvmStatic fun getInstance(): DiffContentFactory = DiffContentFactory()
    }
}
