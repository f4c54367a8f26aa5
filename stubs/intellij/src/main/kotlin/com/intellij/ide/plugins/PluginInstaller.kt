// Stand-in for the IntelliJ Platform: a plug-in archive is unpacked into the plugins folder; it is
// never loaded into the running stand-in.
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

object PluginInstaller {
    private val log = Logger.getInstance(PluginInstaller::class.java)

    @JvmStatic fun addStateListener(listener: PluginStateListener) = PluginStateManager.addStateListener(listener)

    @JvmStatic fun rootEntryName(zip: Path): String = ZipFile(zip.toFile()).use { z ->
        z.entries().asSequence().map { it.name.substringBefore('/') }.firstOrNull { it.isNotEmpty() } ?: zip.fileName.toString().substringBeforeLast('.')
    }

    @JvmStatic
    fun installAfterRestart(descriptor: IdeaPluginDescriptor, sourceFile: Path, existingPlugin: Path?, deleteSourceFile: Boolean): Boolean {
        unpack(sourceFile)
        if (deleteSourceFile) Files.deleteIfExists(sourceFile)
        log.info("Plugin ${descriptor.pluginId} from $sourceFile will be used after a restart")
        return true
    }

    @JvmStatic
    fun installAndLoadDynamicPlugin(file: Path, descriptor: IdeaPluginDescriptor): Boolean {
        unpack(file)
        PluginStateManager.listeners.forEach { it.install(descriptor) }
        // Listeners hear of the install, but the plug-in is never loaded, so false tells callers a
        // restart is needed, as the platform reports when it cannot load dynamically.
        return false
    }

    private fun unpack(zip: Path) {
        val target = Path.of(PathManager.getPluginsPath()).normalize()
        ZipFile(zip.toFile()).use { z ->
            for (e in z.entries()) {
                val out = target.resolve(e.name).normalize()
                require(out.startsWith(target)) { "Bad entry ${e.name}" }
                if (e.isDirectory) Files.createDirectories(out)
                else { Files.createDirectories(out.parent); z.getInputStream(e).use { Files.copy(it, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING) } }
            }
        }
    }
}
