/*
 * checks whether the running copy of the plugin has been replaced or unloaded by comparing the
 * registered plugin's class loader with this class's loader, and makes service access throw once
 * that happens. It also looks up the plugin's descriptor, version and install time, picks a
 * current project and maps the OS to a Platform value. The replacement check keeps its state in
 * two atomic flags shared by all threads.
 */
package com.syderix.sberai.util.openapi

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.WindowManager
import com.intellij.serviceContainer.AlreadyDisposedException
import java.awt.EventQueue
import java.nio.file.Files
import java.util.Arrays
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlin.jvm.optionals.getOrNull

object PluginUtils {

    const val GIGA_CODE_PLUGIN_ID = "com.syderix.sberai.jarvis"

    private val log = Logger.getInstance(PluginUtils::class.java)

    /**
     * set once the plugin has been seen registered with a loader, so a later missing registration
     * counts as replaced while a plugin never seen stays not replaced.
     */
    private val everLoaded = AtomicBoolean()

    /**
     * makes sure the stale-access warning is logged only once.
     */
    private val staleAccessReported = AtomicBoolean()

    /**
     * checks whether the plugin class loader is current.
     *
     * returns true if the registered plugin has a different class loader than
     * this class, or if the plugin is no longer registered after having been seen loaded.
     */
    @JvmStatic
    val isPluginReplaced: Boolean
        get() {
            val currentLoader = PluginManagerCore.getPlugin(PluginId.getId(GIGA_CODE_PLUGIN_ID))?.pluginClassLoader
            if (currentLoader != null) {
                everLoaded.set(true)
                return currentLoader != PluginUtils::class.java.classLoader
            }
            // no loader available: treat as replaced if it was ever seen loaded
            return everLoaded.get()
        }

    /**
     * throws if the plugin was unloaded, logging a warning with the calling
     * thread on the first such access.
     */
    @JvmStatic
    fun checkPluginCurrent(what: String) {
        if (!isPluginReplaced) return
        // only the thread that flips the flag from false to true logs, and the Throwable records
        // that caller's stack.
        if (staleAccessReported.compareAndSet(false, true)) {
            log.warn(
                "TellaVan was unloaded, but $what is still being used from '${Thread.currentThread().name}' - this background work should have stopped",
                Throwable("stale service access"),
            )
        }
        // thrown on every call once the plugin is replaced, not only on the first one.
        throw AlreadyDisposedException("TellaVan was unloaded, $what is no longer available")
    }

    @JvmStatic
    val plugins: Array<IdeaPluginDescriptor>
        get() = PluginUtilsCompat.getPlugins()

    @JvmStatic
    val tellaVanPluginDescriptor: Optional<IdeaPluginDescriptor>
        get() = Arrays.stream(plugins)
            .filter { it.pluginId.idString == GIGA_CODE_PLUGIN_ID }
            .findAny()

    @JvmStatic
    val tellaVanPluginVersion: String?
        get() = tellaVanPluginDescriptor.map { obj -> obj.version }.orElse(null)

    /**
     * the last-modified time of the plugin path, in milliseconds, serves as the install time; it
     * is null when no descriptor is found.
     */
    fun getPluginInstalledAt(): Long? {
        val pluginPath = tellaVanPluginDescriptor.getOrNull()?.pluginPath ?: return null
        return Files.getLastModifiedTime(pluginPath).toMillis()
    }

    private fun projectFromActiveWindow(projects: Array<Project>): Project? {
        // picks the first project whose suggested parent window is the active window.
        return projects.firstOrNull { project ->
            val parentWindow = WindowManager.getInstance().suggestParentWindow(project)
            parentWindow != null && parentWindow.isActive
        }
    }

    @JvmStatic
    val project: Project?
        get() = try {
            val projects = ProjectManager.getInstance()?.openProjects
            // no open projects gives null and exactly one is returned on any thread; with several,
            // a project is chosen from the active window only on the event dispatch thread, and
            // other threads get null.
            when {
                projects.isNullOrEmpty() -> null
                projects.size == 1 -> projects[0]
                EventQueue.isDispatchThread() -> projectFromActiveWindow(projects)
                else -> null
            }
        } catch (pe: ProcessCanceledException) {
            throw pe
        } catch (e: Exception) {
            log.warn("Failed to get project!", e)
            null
        }

    enum class Platform {
        MacOS, Linux, Windows
    }

    val platform: Platform
        get() = if (SystemInfo.isMac) Platform.MacOS else if (SystemInfo.isLinux) Platform.Linux else Platform.Windows
}
