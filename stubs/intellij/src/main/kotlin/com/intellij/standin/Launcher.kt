// Stand-in for the IntelliJ Platform: the launcher plays the IDE's part and no more.
//   Launcher <starter-id> args...   runs the plug-in's appStarter of that id headless
//   Launcher <project-dir>          opens the folder as a project, runs the plug-in's startup
//                                   activities and, with a display, shows its tool windows
package com.intellij.standin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

object Launcher {
    private val log = Logger.getInstance(Launcher::class.java)

    /** Shows a window for a project; set by the UI part of the stand-in. */
    var showProjectWindow: (Project) -> Unit = { IdeWindow.show(it) }

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            System.err.println("usage: Launcher <starter-id> args... | Launcher <project-dir>")
            exitProcess(2)
        }
        val starter = findStarter(args[0])
        if (starter != null) {
            System.setProperty("java.awt.headless", "true")
            ApplicationManager.start(headless = true)
            starter.main(args.toList())
            return
        }
        val dir = Path.of(args[0])
        if (!Files.isDirectory(dir)) {
            System.err.println("'${args[0]}' is neither an app starter id of the plug-in nor a project folder")
            exitProcess(2)
        }
        val headless = java.awt.GraphicsEnvironment.isHeadless()
        ApplicationManager.start(headless)
        val project = openProject(dir)
        if (!headless) javax.swing.SwingUtilities.invokeLater { showProjectWindow(project) }
        // Headless, the IDE keeps running with the project open until it is stopped.
        else java.util.concurrent.CountDownLatch(1).await()
    }

    fun findStarter(id: String): ApplicationStarter? {
        val entry = PluginXml.instance.extensions("com.intellij.appStarter").firstOrNull { it["id"] == id } ?: return null
        return Extensions.instantiate(Extensions.className(entry)!!) as ApplicationStarter
    }

    /** Opens [dir] as a project and runs the plug-in's startup activities, as the IDE does on open. */
    fun openProject(dir: Path): Project {
        val project = Project.open(dir)
        for (name in listOf("com.intellij.postStartupActivity", "com.intellij.backgroundPostStartupActivity", "com.intellij.startupActivity")) {
            for (activity in Extensions.of<Any>(name)) {
                try {
                    when (activity) {
                        is ProjectActivity -> runBlocking { activity.execute(project) }
                        is StartupActivity -> activity.runActivity(project)
                    }
                } catch (e: Exception) {
                    log.error("Startup activity ${activity.javaClass.name} failed", e)
                }
            }
        }
        return project
    }
}
