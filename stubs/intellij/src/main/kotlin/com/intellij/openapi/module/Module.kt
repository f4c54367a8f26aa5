// Stand-in for the IntelliJ Platform: a project has one module, its folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

class Module internal constructor(val project: Project) {
    val name: String get() = project.name
    /**
     * Gives the project folder, not the path of a module file as on the platform.
     */
    val moduleFilePath: String get() = project.basePath.orEmpty()
    override fun toString() = "Module($name)"
}

open class ModuleManager(private val project: Project) {
    private val module by lazy { Module(project) }
    val modules: Array<Module> get() = arrayOf(module)
    fun findModuleByName(name: String): Module? = module.takeIf { it.name == name }

    companion object {
        @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
    }
}

object ModuleUtil {
    @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = ProjectFileIndex.getInstance(project).getModuleForFile(file)

    @JvmStatic fun findModuleForFile(element: PsiElement): Module? {
        val file = element.containingFile?.virtualFile ?: return null
        return findModuleForFile(file, element.project)
    }

    @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? = findModuleForFile(element)
}
