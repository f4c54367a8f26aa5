// Stand-in for the IntelliJ Platform: file names found by walking the scope's project folder.
package com.intellij.psi.search

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter
import java.nio.file.Files
import java.nio.file.Path

/**
 * FilenameIndex walks the project folder on disk on each call and skips paths with any dot-led
 * segment, whereas the platform reads an index. The IdFilter is ignored.
 */
object FilenameIndex {
    internal fun files(scope: GlobalSearchScope): Sequence<VirtualFile> {
        val base = scope.project?.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptySequence()
        val fs = LocalFileSystem.getInstance()
        return Files.walk(base).use { s -> s.filter { Files.isRegularFile(it) && base.relativize(it).none { n -> n.toString().startsWith(".") } }.toList() }
            .asSequence().mapNotNull { fs.findFileByNioFile(it) }.filter(scope::contains)
    }

    @JvmStatic fun processAllFileNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
        files(scope).map { it.name }.distinct().all { processor.process(it) }

    @JvmStatic fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
        files(scope).filter { it.name == name }.toList()
}
