// Stand-in for the IntelliJ Platform: the plug-in's file-based indexes (fileBasedIndex extensions), computed on demand
// over the project's content files (file property pushers run first) and kept per file until it changes.
package com.intellij.util.indexing

import com.intellij.lang.LighterAST
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.lang.LighterASTNode
import com.intellij.openapi.roots.impl.FilePropertyPusher
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.tree.IElementType
import com.intellij.standin.Extensions
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import java.util.concurrent.ConcurrentHashMap

class ID<K, V> private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic fun <K, V> create(name: String): ID<K, V> = ID(name)
    }
}

interface FileContent {
    val file: VirtualFile
    val psiFile: PsiFile
    val project: Project
    val contentAsText: CharSequence
}

fun interface DataIndexer<K, V, I> {
    fun map(inputData: I): Map<K, V>
}

/**
 * The stub calls only getName, getIndexer and getInputFilter. The key descriptor, value
 * externalizer, version and dependsOnFileContent go unused, whereas the platform stores index data
 * with them and rebuilds an index when its version changes.
 */
abstract class FileBasedIndexExtension<K, V> {
    abstract fun getName(): ID<K, V>
    abstract fun getIndexer(): DataIndexer<K, V, FileContent>
    abstract fun getInputFilter(): FileBasedIndex.InputFilter
    abstract fun dependsOnFileContent(): Boolean
    abstract fun getKeyDescriptor(): KeyDescriptor<K>
    abstract fun getValueExternalizer(): DataExternalizer<V>
    abstract fun getVersion(): Int
}

/** Index data per (index, file), recomputed when the file's modification stamp changes. No parser: light trees are empty. */
internal object ProjectIndexes {
    private class Data(val stamp: Long, val map: Map<*, *>)
    private val cache = ConcurrentHashMap<String, Data>()
    private val keyFiles = ConcurrentHashMap<String, Map<Any?, List<VirtualFile>>>()
    private val emptyTree = object : LighterAST() {
        override val root = object : LighterASTNode {
            override val tokenType = IElementType("FILE", null)
            override val startOffset = 0
            override val endOffset = 0
        }
        override fun getChildren(parent: LighterASTNode) = emptyList<LighterASTNode>()
    }

    fun files(project: Project): List<VirtualFile> {
        val files = FilenameIndex.files(GlobalSearchScope.projectScope(project)).toList()
        val pushers = Extensions.of<FilePropertyPusher<Any?>>("com.intellij.filePropertyPusher")
        for (dir in files.mapNotNull { it.parent }.distinct()) for (p in pushers)
            if (p.acceptsDirectory(dir, project)) p.persistAttribute(project, dir, p.getImmediateValue(project, dir) ?: p.getDefaultValue())
        return files
    }

    /** All keys of an index in a project; remembers which files hold each key, for [filesWith]. */
    @Suppress("UNCHECKED_CAST")
    fun <K> keys(id: ID<K, *>, project: Project): Collection<K> {
        val byKey = LinkedHashMap<Any?, MutableList<VirtualFile>>()
        for (file in files(project)) for (key in data(id, project, file).keys) byKey.getOrPut(key) { mutableListOf() } += file
        keyFiles["${id.name}|${project.basePath}"] = byKey
        return byKey.keys as Collection<K>
    }

    /**
     * Files come from the key map that the last getAllKeys call built, so a file that gained the
     * key since then is skipped until getAllKeys runs again; the platform brings an index up to
     * date before answering.
     */
    fun filesWith(id: ID<*, *>, project: Project, key: Any?): List<VirtualFile> = keyFiles["${id.name}|${project.basePath}"]?.let { it[key].orEmpty() } ?: files(project)

    @Suppress("UNCHECKED_CAST")
    fun <K, V> data(id: ID<K, V>, project: Project, file: VirtualFile): Map<K, V> {
        val ext = Extensions.of<FileBasedIndexExtension<K, V>>("com.intellij.fileBasedIndex").firstOrNull { it.getName().name == id.name }
        if (ext == null || file.isDirectory || !ext.getInputFilter().acceptInput(file)) return emptyMap()
        val key = "${id.name}|${file.path}"
        cache[key]?.takeIf { it.stamp == file.modificationStamp }?.let { return it.map as Map<K, V> }
        val content = object : PsiDependentFileContent {
            override val file = file
            override val project = project
            override val psiFile: PsiFile get() = PsiManager.getInstance(project).findFile(file)!!
            override val contentAsText: CharSequence get() = VfsUtilCore.loadText(file)
            override val lighterAST: LighterAST = emptyTree
        }
        return ext.getIndexer().map(content).also { cache[key] = Data(file.modificationStamp, it) }
    }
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

    open fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> =
        ProjectIndexes.keys(indexId, project)

    open fun <K, V> processValues(indexId: ID<K, V>, dataKey: K, inFile: VirtualFile?, processor: ValueProcessor<in V>, filter: GlobalSearchScope): Boolean {
        val project = filter.project ?: return true
        for (file in inFile?.let(::listOf) ?: ProjectIndexes.filesWith(indexId, project, dataKey)) {
            if (!filter.contains(file)) continue
            val value = ProjectIndexes.data(indexId, project, file)[dataKey] ?: continue
            if (!processor.process(file, value)) return false
        }
        return true
    }

    companion object {
        private val instance = FileBasedIndex()
        @JvmStatic fun getInstance(): FileBasedIndex = instance
    }
}

open class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) : FileBasedIndex.InputFilter {
    override fun acceptInput(file: VirtualFile): Boolean = file.fileType in fileTypes
}

object FileBasedIndexScanUtil {
    @JvmStatic fun <K, V> getIndexData(indexId: ID<K, V>, project: Project, file: VirtualFile): Map<K, V>? = ProjectIndexes.data(indexId, project, file)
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
