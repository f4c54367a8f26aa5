/*
 * Marks project content directories with a persistent integer flag. The platform asks
 * acceptsDirectory which directories qualify, takes the value 1 from getImmediateValue, and stores
 * it under KEY through persistAttribute, where isAllowedToIndex later reads it.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.impl.FilePropertyPusher
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FilePropertyKey

internal class PermittedContentPropertyPusher : FilePropertyPusher<Int> {

    override fun getFilePropertyKey(): FilePropertyKey<Int> = KEY

    /**
     * Only directories carry the flag. A file is judged by its parent directory in
     * isAllowedToIndex.
     */
    override fun pushDirectoriesOnly(): Boolean = true

    override fun getDefaultValue(): Int = 0

    override fun getImmediateValue(module: Module): Int = 1

    override fun getImmediateValue(project: Project, file: VirtualFile?): Int = 1

    override fun acceptsDirectory(file: VirtualFile, project: Project): Boolean {
        return ProjectFileIndex.getInstance(project).isInContent(file)
    }

    override fun persistAttribute(project: Project, fileOrDir: VirtualFile, value: Int) {
        getFilePropertyKey().setPersistentValue(fileOrDir, value)
    }
}
