/*
 * Reads module structure under read actions: the source roots of a given type, the project's
 * modules, and the libraries a module depends on. Each is returned as a plain list built inside
 * the read action.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

object JpsUtils {
    fun getModuleSourceRoots(module: Module, type: JpsModuleSourceRootType<*>): List<VirtualFile> {
        return ReadAction.compute<List<VirtualFile>, RuntimeException> {
            ProjectUtil.getRootManager(module).getSourceRoots(type)
        }
    }

    fun getProjectModules(project: Project): List<Module> {
        return ReadAction.compute<List<Module>, RuntimeException> {
            // The module array is copied into a list while the read lock is still held.
            ModuleManager.getInstance(project).modules.toList()
        }
    }

    fun getLibraries(module: Module): List<Library> {
        val result = mutableListOf<Library>()
        ReadAction.run<RuntimeException> {
            val manager = ProjectUtil.getRootManager(module)
            val enumerator = manager.orderEntries()
            // Returning true keeps the enumeration going, so every library order entry of the
            // module is collected.
            enumerator.forEachLibrary {
                result.add(it)
                true
            }
        }
        return result
    }
}
