/*
 * Base for embedding content indexes that read file contents. Subclasses supply the file types.
 * The input filter then admits a file of those types only when isAllowedToIndex finds its
 * directory flagged as project content.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter
import com.intellij.util.indexing.FileBasedIndex

abstract class PsiBaseEmbeddingContentIndex : BaseEmbeddingContentIndex() {

    /**
     * The acceptInput override adds the directory-flag check on top of the file-type restriction.
     */
    override fun getInputFilter(): FileBasedIndex.InputFilter {
        return object : DefaultFileTypeSpecificInputFilter(*getFileTypes()) {
            override fun acceptInput(file: VirtualFile): Boolean {
                return isAllowedToIndex(file)
            }
        }
    }

    override fun dependsOnFileContent(): Boolean = true

    abstract fun getFileTypes(): Array<FileType>
}
