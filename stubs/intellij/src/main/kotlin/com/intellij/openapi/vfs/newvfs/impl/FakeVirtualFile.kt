// Stand-in for the IntelliJ Platform: a not-yet-existing child of a real folder.
package com.intellij.openapi.vfs.newvfs.impl

import com.intellij.openapi.vfs.VirtualFile
import java.io.InputStream
import java.io.OutputStream

class FakeVirtualFile(override val parent: VirtualFile, override val name: String) : VirtualFile() {
    override val path: String get() = parent.path.trimEnd('/') + "/" + name
    override val isDirectory: Boolean get() = false
    override val isValid: Boolean get() = false
    override val children: Array<VirtualFile> get() = emptyArray()
    override val length: Long get() = 0
    override val timeStamp: Long get() = 0
    override val isWritable: Boolean get() = false
    override fun contentsToByteArray(): ByteArray = throw java.io.FileNotFoundException(path)
    override fun getInputStream(): InputStream = throw java.io.FileNotFoundException(path)
    override fun getOutputStream(requestor: Any?): OutputStream = throw java.io.FileNotFoundException(path)
}
