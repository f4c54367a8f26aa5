// Stand-in for the IntelliJ Platform: file-based indexes are declared but hold no data (nothing is indexed).
package com.intellij.util.indexing

import com.intellij.lang.LighterAST
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope

class ID<K, V> private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic fun <K, V> create(name: String): ID<K, V> = ID(name)
    }
}

interface FileContent {
    val file: VirtualFile
    val psiFile: PsiFile
}

interface PsiDependentFileContent : FileContent {
    val lighterAST: LighterAST
}

open class FileBasedIndex {
    fun interface InputFilter {
        fun acceptInput(file: VirtualFile): Boolean
    }

    fun interface ValueProcessor<V> {
        fun process(file: VirtualFile, value: V): Boolean
    }

    open fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> = emptyList()

    open fun <K, V> processValues(indexId: ID<K, V>, dataKey: K, inFile: VirtualFile?, processor: ValueProcessor<in V>, filter: GlobalSearchScope): Boolean = true

    companion object {
        private val instance = FileBasedIndex()
        @JvmStatic fun getInstance(): FileBasedIndex = instance
    }
}

open class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) : FileBasedIndex.InputFilter {
    override fun acceptInput(file: VirtualFile): Boolean = file.fileType in fileTypes
}

object FileBasedIndexScanUtil {
    @JvmStatic fun <K, V> getIndexData(indexId: ID<K, V>, project: Project, file: VirtualFile): Map<K, V>? = null
}

abstract class IdFilter {
    abstract fun containsFileId(id: Int): Boolean

    companion object {
        @JvmStatic fun getProjectIdFilter(project: Project, includeNonProjectItems: Boolean): IdFilter? = null
    }
}

class FindSymbolParameters private constructor(val completePattern: String, val project: Project, val isSearchInLibraries: Boolean) {
    companion object {
        @JvmStatic fun wrap(pattern: String, project: Project, searchInLibraries: Boolean) = FindSymbolParameters(pattern, project, searchInLibraries)
    }
}
