// Stand-in for the IntelliJ Platform: the project folder is the content; conventional source folders
// (src/main/java, src/test/kotlin, ..., else src, else the folder itself) are source roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import java.nio.file.Files
import java.nio.file.Path

open class ProjectFileIndex(private val project: Project) {
    private val base: Path? get() = project.basePath?.let { Path.of(it) }

    private fun inside(file: VirtualFile?): Boolean {
        val b = base ?: return false
        return file != null && runCatching { Path.of(file.path).normalize().startsWith(b) }.getOrDefault(false)
    }

    internal fun sourceRootPaths(tests: Boolean?): List<Path> {
        val b = base ?: return emptyList()
        val conventional = listOf("main", "test").flatMap { set -> listOf("java", "kotlin", "python", "resources").map { "src/$set/$it" } }
            .map(b::resolve).filter { Files.isDirectory(it) && !it.endsWith("resources") }
        val roots = conventional.ifEmpty { listOf(b.resolve("src").takeIf { Files.isDirectory(it) } ?: b) }
        return when (tests) {
            null -> roots
            true -> roots.filter { "/test/" in it.toString().replace('\\', '/') + "/" }
            false -> roots.filterNot { "/test/" in it.toString().replace('\\', '/') + "/" }
        }
    }

    fun isInContent(file: VirtualFile): Boolean = inside(file) && !isExcluded(file)
    fun isInProject(file: VirtualFile): Boolean = isInContent(file)
    /**
     * Exclusion here is by the fixed folder names in EXCLUDED under the project folder, where the
     * platform uses the excluded roots set for each module.
     */
    fun isExcluded(file: VirtualFile): Boolean = Path.of(file.path).let { p -> EXCLUDED.any { n -> base?.let { p.startsWith(it.resolve(n)) } == true } }
    fun isInSource(file: VirtualFile): Boolean = getSourceRootForFile(file) != null
    fun isInSourceContent(file: VirtualFile): Boolean = isInSource(file)
    fun isInTestSourceContent(file: VirtualFile): Boolean = sourceRootPaths(true).any { Path.of(file.path).startsWith(it) }
    /**
     * Any file outside the project folder counts as library here, while the platform answers true
     * only for files in library classes or sources; isInLibrarySource below is always false,
     * though the platform answers true under attached library source roots.
     */
    fun isInLibrary(file: VirtualFile): Boolean = !inside(file)
    fun isInLibraryClasses(file: VirtualFile): Boolean = file.path.contains(".jar!") || file.extension == "class"
    fun isInLibrarySource(file: VirtualFile): Boolean = false

    fun getSourceRootForFile(file: VirtualFile): VirtualFile? {
        val p = Path.of(file.path)
        val root = sourceRootPaths(null).filter { p.startsWith(it) }.maxByOrNull { it.nameCount } ?: return null
        return LocalFileSystem.getInstance().findFileByPath(root.toString())
    }

    fun getContentRootForFile(file: VirtualFile): VirtualFile? = if (inside(file)) project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } else null
    /**
     * Every file in the folder maps to the first module here, where the platform finds the module
     * whose content root holds the file.
     */
    fun getModuleForFile(file: VirtualFile): Module? = if (inside(file)) ModuleManager.getInstance(project).modules.first() else null

    companion object {
        internal val EXCLUDED = listOf(".git", ".idea", "build", "target", "out", "node_modules", ".gradle")
        @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
    }
}

open class ProjectRootManager(private val project: Project) {
    val contentRoots: Array<VirtualFile> get() = listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).toTypedArray()
    val contentSourceRoots: Array<VirtualFile> get() = ProjectFileIndex.getInstance(project).sourceRootPaths(null)
        .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.toString()) }.toTypedArray()
    val fileIndex: ProjectFileIndex get() = ProjectFileIndex.getInstance(project)

    companion object {
        @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
    }
}

class ModuleRootManager private constructor(val module: Module) {
    val contentRoots: Array<VirtualFile> get() = ProjectRootManager.getInstance(module.project).contentRoots
    val sourceRoots: Array<VirtualFile> get() = ProjectRootManager.getInstance(module.project).contentSourceRoots

    fun getSourceRoots(type: org.jetbrains.jps.model.module.JpsModuleSourceRootType<*>): List<VirtualFile> =
        ProjectFileIndex.getInstance(module.project).sourceRootPaths(type.isForTests)
            .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.toString()) }

    fun orderEntries(): OrderEnumerator = OrderEnumerator(module)

    companion object {
        @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
    }
}

class OrderEnumerator internal constructor(private val module: Module) {
    fun forEachLibrary(processor: Processor<in Library>) {
        for (lib in Library.declaredIn(module.project)) if (!processor.process(lib)) return
    }
}
