// Stand-in for the IntelliJ Platform: file properties pushed to directories, kept in memory for the run.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface FilePropertyKey<T> {
    fun getPersistentValue(virtualFile: VirtualFile?): T?
    fun setPersistentValue(virtualFile: VirtualFile?, newValue: T?): Boolean
}

class FilePropertyKeyImpl<T> private constructor(private val name: String) : FilePropertyKey<T> {
    private val values = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun getPersistentValue(virtualFile: VirtualFile?): T? = virtualFile?.let { values[it.path] as T? }

    override fun setPersistentValue(virtualFile: VirtualFile?, newValue: T?): Boolean {
        val path = virtualFile?.path ?: return false
        return (if (newValue == null) values.remove(path) else values.put(path, newValue)) != newValue
    }

    companion object {
        /**
         * The user name is kept, but the persistent name and version are ignored, and values live
         * only in memory by file path, whereas the platform stores them across restarts.
         */
        @JvmStatic fun createPersistentIntKey(userName: String, persistentName: String, version: Int): FilePropertyKey<Int> = FilePropertyKeyImpl(userName)
    }
}
