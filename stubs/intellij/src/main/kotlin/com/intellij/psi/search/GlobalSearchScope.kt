// Stand-in for the IntelliJ Platform: search scopes decide by a file's place in the project folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * A scope here is only a file predicate, whereas the platform class also ranks files by priority
 * and knows about modules and libraries.
 */
abstract class GlobalSearchScope(val project: Project?) {
    abstract fun contains(file: VirtualFile): Boolean

    private class Filtered(project: Project?, private val accept: (VirtualFile) -> Boolean) : GlobalSearchScope(project) {
        override fun contains(file: VirtualFile): Boolean = accept(file)
    }

    companion object {
        internal fun of(project: Project?, accept: (VirtualFile) -> Boolean): GlobalSearchScope = Filtered(project, accept)

        @JvmStatic fun projectScope(project: Project): GlobalSearchScope = of(project) { ProjectFileIndex.getInstance(project).isInContent(it) }
        @JvmStatic fun allScope(project: Project): GlobalSearchScope = of(project) { true }
        @JvmStatic fun fileScope(file: PsiFile): GlobalSearchScope = of(file.project) { it == (file.virtualFile as VirtualFile?) }
    }
}

object GlobalSearchScopesCore {
    @JvmStatic fun projectProductionScope(project: Project): GlobalSearchScope = GlobalSearchScope.of(project) {
        ProjectFileIndex.getInstance(project).let { i -> i.isInContent(it) && !i.isInTestSourceContent(it) }
    }

    @JvmStatic fun projectTestScope(project: Project): GlobalSearchScope = GlobalSearchScope.of(project) {
        ProjectFileIndex.getInstance(project).let { i -> i.isInContent(it) && i.isInTestSourceContent(it) }
    }
}

fun interface PsiElementProcessor<T : PsiElement> {
    fun execute(element: T): Boolean
}
