// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

open class ProjectManager {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()
    val defaultProject: Project by lazy { Project(null, "Default") }

    internal fun opened(project: Project) {
        projects.add(project)
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
    }

    internal fun closed(project: Project) {
        // Only projectClosed is published here; the platform also sends projectClosing before a
        // project closes.
        if (projects.remove(project)) ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectClosed(project)
    }

    fun closeAndDispose(project: Project): Boolean { project.dispose(); return true }

    companion object {
        @JvmField val TOPIC: Topic<ProjectManagerListener> = Topic("Project open and close events", ProjectManagerListener::class.java)
        private val instance = ProjectManager()
        @JvmStatic fun getInstance(): ProjectManager = instance
    }
}
