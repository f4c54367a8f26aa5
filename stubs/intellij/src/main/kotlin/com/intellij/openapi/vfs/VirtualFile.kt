// Stand-in for the IntelliJ Platform: a file or folder, on disk (LocalFileSystem) or in memory (LightVirtualFile).
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
    abstract val name: String
    abstract val path: String
    abstract val isDirectory: Boolean
    abstract val isValid: Boolean
    abstract val parent: VirtualFile?
    abstract val children: Array<VirtualFile>
    abstract val length: Long
    abstract val timeStamp: Long
    abstract val isWritable: Boolean
    /**
     * Here the stamp is the disk time, so two writes within its resolution give equal stamps;
     * IntelliJ keeps a counter that changes on each change.
     */
    open val modificationStamp: Long get() = timeStamp
    open val url: String get() = "file://$path"
    open val presentableUrl: String get() = path
    /**
     * Symlinks are not resolved here, unlike IntelliJ's canonical path of a local file.
     */
    open val canonicalPath: String? get() = path
    open val presentableName: String get() = name
    open val isInLocalFileSystem: Boolean get() = false
    open val charset: Charset get() = Charsets.UTF_8
    open val fileSystem: VirtualFileSystem get() = LocalFileSystem.getInstance()
    open val fileType: FileType get() = FileTypeRegistry.getInstance().getFileTypeByFileName(name)
    val extension: String? get() = name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.substring(it + 1) }
    val nameWithoutExtension: String get() = name.lastIndexOf('.').let { if (it > 0) name.substring(0, it) else name }

    abstract fun contentsToByteArray(): ByteArray
    abstract fun getInputStream(): InputStream
    abstract fun getOutputStream(requestor: Any?): OutputStream
    open fun setBinaryContent(content: ByteArray) = getOutputStream(null).use { it.write(content) }
    open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }
    open fun findFileByRelativePath(relPath: String): VirtualFile? =
        relPath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { f, part -> if (part == "..") f?.parent else f?.findChild(part) }
    open fun createChildData(requestor: Any?, name: String): VirtualFile = throw java.io.IOException("Cannot create $name in $path")
    open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw java.io.IOException("Cannot create $name in $path")
    open fun delete(requestor: Any?) {}
    open fun toNioPath(): Path = Path.of(path)
    open fun exists(): Boolean = isValid
    open fun refresh(asynchronous: Boolean, recursive: Boolean) {}
    open fun `is`(property: VFileProperty): Boolean = false

    override fun toString() = "file://$path"
}

/** A file system: files under it have a nio path only where it keeps them on disk. */
abstract class VirtualFileSystem {
    abstract val protocol: String
    open fun getNioPath(file: VirtualFile): Path? = null
}

enum class VFileProperty { HIDDEN, SPECIAL, SYMLINK }

interface VirtualFileWithId {
    val id: Int
}

abstract class VirtualFileVisitor<T> {
    open fun visitFile(file: VirtualFile): Boolean = true
    open fun afterChildrenVisited(file: VirtualFile) {}
}

class VirtualFileWrapper(val file: java.io.File) {
    val virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
}

fun VirtualFile.readText(): String = VfsUtilCore.loadText(this)
