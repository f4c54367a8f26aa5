// Stand-in for the IntelliJ Platform: a file held in memory.
package com.intellij.testFramework

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

open class LightVirtualFile(override val name: String, fileType: FileType?, text: CharSequence) : VirtualFile() {
    constructor(name: String) : this(name, null as FileType?, "")
    constructor(name: String, text: CharSequence) : this(name, null as FileType?, text)
    constructor(name: String, language: Language?, text: CharSequence) : this(name, null as FileType?, text) { this.language = language }

    var language: Language? = null
    var content: CharSequence = text
        set(value) { field = value; stamp = System.currentTimeMillis() }
    private var stamp = System.currentTimeMillis()
    override var fileType: FileType = fileType ?: FileTypeRegistry.getInstance().getFileTypeByFileName(name)
    override var isWritable: Boolean = true
    override val path: String get() = "/$name"
    override val url: String get() = "mock://$path"
    override val fileSystem: VirtualFileSystem get() = MOCK_FILE_SYSTEM
    override val isDirectory: Boolean get() = false
    /**
     * This file is always valid here, while IntelliJ's light files can be marked invalid.
     */
    override val isValid: Boolean get() = true
    override val parent: VirtualFile? get() = null
    override val children: Array<VirtualFile> get() = emptyArray()
    override val length: Long get() = contentsToByteArray().size.toLong()
    override val timeStamp: Long get() = stamp
    override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)
    override fun getInputStream(): InputStream = contentsToByteArray().inputStream()
    override fun getOutputStream(requestor: Any?): OutputStream = object : ByteArrayOutputStream() {
        override fun close() { content = String(toByteArray(), charset) }
    }
}

/** Files held in memory: they have no nio path. */
private val MOCK_FILE_SYSTEM = object : VirtualFileSystem() {
    override val protocol: String get() = "mock"
}
