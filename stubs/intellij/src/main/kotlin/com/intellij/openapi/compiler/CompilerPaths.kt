// Stand-in for the IntelliJ Platform: compiler output folders; the stand-in compiles nothing, so there are none.
package com.intellij.openapi.compiler

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

object CompilerPaths {
    @JvmStatic fun getModuleOutputDirectory(module: Module, forTestClasses: Boolean): VirtualFile? = null
}
