/*
 * Concrete embedding indexes. Four of them draw class or symbol names or bodies from the providers
 * registered for a Java or Kotlin file's PSI language. A fifth takes each text file whole. Each
 * yields names, or names with ranges, which the base classes turn into index entries.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.TextRange
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.ClassBodiesProvider
import com.syderix.sberai.context.index.ClassNamesProvider
import com.syderix.sberai.context.index.SymbolBodiesProvider
import com.syderix.sberai.context.index.SymbolNamesProvider

// The embedding indexes: names and bodies from the language providers, and whole files of any text type.

private fun psiFileTypes(): Array<FileType> =
    arrayOf("JAVA", "Kotlin").mapNotNull { FileTypeManager.getInstance().findFileTypeByName(it) }.toTypedArray()

class ClassNamesEmbeddingIndex : PsiBaseEmbeddingNameIndex() {
    override val indexType = IndexType.CLASSES
    // File types the IDE does not know by these names are dropped, so this may cover fewer than
    // two types.
    override fun getFileTypes() = psiFileTypes()
    // Every provider registered for the language contributes, and repeated names collapse into one
    // key in the base indexer.
    override fun names(content: FileContent) =
        ClassNamesProvider.EP.allForLanguage(content.psiFile.language).flatMap { it.extract(content) }.map { it.name }
}

class SymbolNamesEmbeddingIndex : PsiBaseEmbeddingNameIndex() {
    override val indexType = IndexType.SYMBOLS
    override fun getFileTypes() = psiFileTypes()
    override fun names(content: FileContent) =
        SymbolNamesProvider.EP.allForLanguage(content.psiFile.language).flatMap { it.extract(content) }.map { it.name }
}

class ClassBodiesEmbeddingIndex : PsiBaseEmbeddingContentIndex() {
    override val indexType = IndexType.CLASS_BODIES
    override fun getFileTypes() = psiFileTypes()
    /**
     * Each body keeps its range, so the entity can later reread just that slice of the file.
     */
    override fun bodies(content: FileContent) =
        ClassBodiesProvider.EP.allForLanguage(content.psiFile.language).flatMap { it.extract(content) }.map { it.name to it.textRange }
}

class SymbolBodiesEmbeddingIndex : PsiBaseEmbeddingContentIndex() {
    override val indexType = IndexType.SYMBOL_BODIES
    override fun getFileTypes() = psiFileTypes()
    override fun bodies(content: FileContent) =
        SymbolBodiesProvider.EP.allForLanguage(content.psiFile.language).flatMap { it.extract(content) }.map { it.name to it.textRange }
}

/**
 * Every text file of the project content, under its project-relative path.
 */
class FilesEmbeddingIndex : BaseEmbeddingContentIndex() {
    override val indexType = IndexType.FILES
    override fun getInputFilter() = FileBasedIndex.InputFilter { !it.fileType.isBinary && isAllowedToIndex(it) }
    override fun dependsOnFileContent() = true
    override fun bodies(content: FileContent) =
        listOf(content.file.path.removePrefix("${content.project.basePath}/") to TextRange(0, content.contentAsText.length))
}
