/*
 * Answers questions about the environment: which installed plugin descriptor has a fixed id and
 * what its version is, which open project is current, and which operating system family is
 * running. The current-project lookup reads the open projects from the project manager. When
 * several are open, it falls back to window focus, which it checks only on the event dispatch
 * thread.
 */
package com.syderix.sberai.util.openapi

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.WindowManager
import java.awt.EventQueue
import java.util.Arrays
import java.util.Optional

object PluginUtils {
	const val GIGA_CODE_PLUGIN_ID: String = "com.syderix.sberai.jarvis"
	private val log: Logger = Logger.getInstance(PluginUtils::class.java)

	@JvmStatic
	val plugins: Array<IdeaPluginDescriptor> get() = PluginUtilsCompat.getPlugins()

	@JvmStatic
	val tellaVanPluginDescriptor: Optional<IdeaPluginDescriptor>
		get() = Arrays.stream(plugins)
			.filter { it.pluginId.idString == GIGA_CODE_PLUGIN_ID }
			.findAny()

	@JvmStatic
	val tellaVanPluginVersion: String?
		get() = tellaVanPluginDescriptor.map { it.version }.orElse(null)

	/**
	 * Returns the first project whose suggested parent window is active, or null if none is.
	 */
	private fun projectFromActiveWindow(projects: Array<Project>): Project? {
		for (openProject in projects) {
			val frame = WindowManager.getInstance().suggestParentWindow(openProject)
			if (frame != null && frame.isActive) {
				return openProject
			}
		}
		return null
	}

	@JvmStatic
	val project: Project?
		/**
		 * Возвращает текущий проект: единственный открытый или, если открыто
		 * несколько и вызов идёт из потока EDT, проект активного окна.
		 */
		get() {
			try {
				val projects = ProjectManager.getInstance().openProjects
				return if (projects.isEmpty()) {
					null
				} else if (projects.size == 1) {
					projects[0]
				} else {
					if (EventQueue.isDispatchThread()) {
						return projectFromActiveWindow(projects)
					}
					// Off the event dispatch thread, several open projects give null rather than a
					// guess.
					null
				}
			} catch (ignored: ProcessCanceledException) {
				// ProcessCanceledException - его пропускаем, это нормально.
			} catch (e: Exception) {
				// Any other failure is logged, and the getter still returns null.
				log.warn("Failed to get project!", e)
			}
			return null
		}

	enum class Platform {
		MacOS, Linux, Windows
	}

	val platform: Platform
		/**
		 * Возвращает платформу.
		 *
		 * @return платформа
		 */
		get() {
			// Every system that is neither macOS nor Linux is reported as Windows.
			return if (SystemInfo.isMac) {
				Platform.MacOS
			} else if (SystemInfo.isLinux) {
				Platform.Linux
			} else {
				Platform.Windows
			}
		}
}
