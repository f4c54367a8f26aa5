// Stand-in for the IntelliJ Platform: pushers are declared but never run (no indexing).
package com.intellij.openapi.roots.impl

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FilePropertyKey

interface FilePropertyPusher<T> {
    fun getFilePropertyKey(): FilePropertyKey<T>
    fun pushDirectoriesOnly(): Boolean
    fun getDefaultValue(): T
    fun getImmediateValue(project: Project, file: VirtualFile?): T?
    fun getImmediateValue(module: Module): T?
    fun acceptsFile(file: VirtualFile, project: Project): Boolean = false
    fun acceptsDirectory(file: VirtualFile, project: Project): Boolean
    fun persistAttribute(project: Project, fileOrDir: VirtualFile, value: T)
}
