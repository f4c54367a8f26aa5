// Stand-in for the IntelliJ Platform: data available to actions, looked up by key name.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

    companion object {
        @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
    }
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        // A new key is made on each call, while the platform reuses the key already made for that
        // name.
        @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object PlatformDataKeys {
    @JvmField val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
}
