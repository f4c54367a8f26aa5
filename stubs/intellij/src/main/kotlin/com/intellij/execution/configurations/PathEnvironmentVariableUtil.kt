// Stand-in for the IntelliJ Platform: looks executables up on PATH.
package com.intellij.execution.configurations

import java.io.File

object PathEnvironmentVariableUtil {
    @JvmStatic
    fun findExecutableInPathOnAnyOS(name: String): File? {
        val windows = System.getProperty("os.name").startsWith("Windows")
        val exts = if (windows) (System.getenv("PATHEXT") ?: ".EXE;.BAT;.CMD").split(';').map { it.lowercase() } + "" else listOf("")
        return (System.getenv("PATH") ?: "").split(File.pathSeparatorChar).filter { it.isNotEmpty() }
            .flatMap { dir -> exts.map { File(dir, name + it) } }
            .firstOrNull { it.isFile && (windows || it.canExecute()) }
    }
}
