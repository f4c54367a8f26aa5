/*
 * wraps project-model queries in read actions, so callers on any thread can read module source
 * roots, the project's module list and a module's library dependencies; each call takes its own
 * read action, so two calls are not one consistent snapshot.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.rootManager
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

object JpsUtils {

    fun getModuleSourceRoots(module: Module, type: JpsModuleSourceRootType<*>): List<VirtualFile> =
        ReadAction.compute<List<VirtualFile>, RuntimeException> { module.rootManager.getSourceRoots(type) }

    fun getProjectModules(project: Project): List<Module> = ReadAction.compute<List<Module>, RuntimeException> {
        // toList copies the module array into a new list that the caller may keep after the read
        // action ends.
        ModuleManager.getInstance(project).modules.toList()
    }

    fun getLibraries(module: Module): List<Library> {
        val ret = mutableListOf<Library>()
        ReadAction.run<RuntimeException> {
            val enumerator = module.rootManager.orderEntries()
            // the lambda's value is ret.add's result, which is true for a mutable list, so the
            // enumeration is never told to stop early and reaches every library entry.
            enumerator.forEachLibrary { library ->
                ret.add(library)
            }
        }
        return ret
    }

}
