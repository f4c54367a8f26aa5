// Stand-in for the IntelliJ Platform: files on disk through java.nio; one VirtualFile per path.
package com.intellij.openapi.vfs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class LocalFileSystem : VirtualFileSystem() {
    override val protocol: String get() = "file"
    override fun getNioPath(file: VirtualFile): Path? = file.toNioPath()
    private val files = ConcurrentHashMap<Path, LocalFile>()
    private val ids = java.util.concurrent.atomic.AtomicInteger()

    fun findFileByNioFile(file: Path): VirtualFile? {
        val p = file.toAbsolutePath().normalize()
        return if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) files.computeIfAbsent(p) { LocalFile(it) } else null
    }

    fun findFileByPath(path: String): VirtualFile? = runCatching { Path.of(path.ifEmpty { "/" }) }.getOrNull()?.let(::findFileByNioFile)
    fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())
    /**
     * Every lookup here reads the disk, so the refresh variants match the plain ones; in IntelliJ
     * a file created outside the IDE may not be found until a refresh.
     */
    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
    fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)
    fun refresh(asynchronous: Boolean) {}

    private inner class LocalFile(val nio: Path) : VirtualFile(), VirtualFileWithId {
        override val id = ids.incrementAndGet()
        override val name: String get() = nio.fileName?.toString() ?: nio.toString()
        override val path: String get() = nio.toString().replace(File.separatorChar, '/')
        override val isDirectory: Boolean get() = Files.isDirectory(nio)
        /**
         * Validity is read from disk on each call here, while in IntelliJ a file stays valid until
         * the VFS learns it was deleted.
         */
        override val isValid: Boolean get() = Files.exists(nio, LinkOption.NOFOLLOW_LINKS)
        override val parent: VirtualFile? get() = nio.parent?.let(::findFileByNioFile)
        override val children: Array<VirtualFile>
            get() = if (!isDirectory) emptyArray() else Files.list(nio).use { s -> s.sorted().toList() }.mapNotNull(::findFileByNioFile).toTypedArray()
        override val length: Long get() = if (isValid && !isDirectory) Files.size(nio) else 0
        override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nio).toMillis() else 0
        override val isWritable: Boolean get() = Files.isWritable(nio)
        override val isInLocalFileSystem: Boolean get() = true
        override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
        override fun getInputStream(): InputStream = Files.newInputStream(nio)
        override fun getOutputStream(requestor: Any?): OutputStream = Files.newOutputStream(nio)
        override fun createChildData(requestor: Any?, name: String): VirtualFile {
            val child = nio.resolve(name)
            if (!Files.exists(child)) Files.createFile(child)
            return findFileByNioFile(child)!!
        }
        override fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
            findFileByNioFile(Files.createDirectories(nio.resolve(name)))!!
        override fun delete(requestor: Any?) {
            if (Files.isDirectory(nio, LinkOption.NOFOLLOW_LINKS)) Files.walk(nio).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
            else Files.deleteIfExists(nio)
            files.keys.removeIf { it.startsWith(nio) }
        }
        override fun toNioPath(): Path = nio
        override fun `is`(property: VFileProperty): Boolean = when (property) {
            VFileProperty.SYMLINK -> Files.isSymbolicLink(nio)
            VFileProperty.HIDDEN -> runCatching { Files.isHidden(nio) }.getOrDefault(false)
            VFileProperty.SPECIAL -> Files.exists(nio) && !Files.isRegularFile(nio) && !Files.isDirectory(nio)
        }
    }

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance(): LocalFileSystem = instance
    }
}
