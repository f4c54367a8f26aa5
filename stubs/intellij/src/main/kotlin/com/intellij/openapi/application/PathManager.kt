// Stand-in for the IntelliJ Platform: config, system, log and plugins folders live under
// ~/.tellavan-standin, or under the folder named by the system property `standin.home`.
package com.intellij.openapi.application

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object PathManager {
    /**
     * Each getter creates its folder and ignores any failure, and an idea.*.path property replaces
     * the home-based default.
     */
    private fun dir(name: String, property: String): String {
        val home = System.getProperty("standin.home") ?: (System.getProperty("user.home") + File.separator + ".tellavan-standin")
        val path = Path.of(System.getProperty(property) ?: (home + File.separator + name))
        runCatching { Files.createDirectories(path) }
        return path.toString()
    }

    /**
     * Unlike the other folders, the home folder is not created.
     */
    @JvmStatic fun getHomePath(): String = System.getProperty("standin.home") ?: (System.getProperty("user.home") + File.separator + ".tellavan-standin")
    @JvmStatic fun getConfigPath(): String = dir("config", "idea.config.path")
    @JvmStatic fun getSystemPath(): String = dir("system", "idea.system.path")
    @JvmStatic fun getLogPath(): String = dir("log", "idea.log.path")
    @JvmStatic fun getPluginsPath(): String = dir("plugins", "idea.plugins.path")
    @JvmStatic fun getTempPath(): String = dir("system" + File.separator + "tmp", "idea.temp.path")
    @JvmStatic fun getConfigDir(): Path = Path.of(getConfigPath())
    @JvmStatic fun getSystemDir(): Path = Path.of(getSystemPath())
    @JvmStatic fun getLogDir(): Path = Path.of(getLogPath())
    @JvmStatic fun getPluginsDir(): Path = Path.of(getPluginsPath())

    @JvmStatic fun getJarPathForClass(aClass: Class<*>): String? = runCatching {
        Path.of(aClass.protectionDomain.codeSource.location.toURI()).toString()
    }.getOrNull()
}
