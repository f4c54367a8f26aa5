// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path

object VfsUtilCore {
    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = getRelativePath(file, ancestor, '/')

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? {
        val base = ancestor.path.trimEnd('/') + "/"
        if (file.path == ancestor.path) return ""
        return if (file.path.startsWith(base)) file.path.substring(base.length).replace('/', separator) else null
    }

    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
        (!strict && ancestor.path == file.path) || file.path.startsWith(ancestor.path.trimEnd('/') + "/")

    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
        if (visitor.visitFile(file) && file.isDirectory) file.children.forEach { visitChildrenRecursively(it, visitor) }
        visitor.afterChildrenVisited(file)
    }
}

object VfsUtil {
    @JvmStatic
    fun createDirectories(directoryPath: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Path.of(directoryPath)))!!

    @JvmStatic
    fun saveText(file: VirtualFile, text: String) {
        file.setBinaryContent(text.toByteArray(file.charset))
        // With no VFS events here, the document is reloaded directly; in IntelliJ the write
        // notifies FileDocumentManager through a VFS event.
        FileDocumentManager.getInstance().reloadFromDisk(file)
    }

    @JvmStatic
    fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) = VfsUtilCore.visitChildrenRecursively(file, visitor)
}

object VirtualFileUtil {
    @JvmStatic
    fun readText(file: VirtualFile): String = VfsUtilCore.loadText(file)
}

open class VirtualFileManager {
    fun findFileByUrl(url: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))
    fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
    fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)
    fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)
    /** The stand-in sends no VFS events (files are not watched), so the listener is only kept. */
    fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: com.intellij.openapi.Disposable) {}

    companion object {
        private val instance = VirtualFileManager()
        @JvmStatic fun getInstance(): VirtualFileManager = instance
    }
}
