package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat shown in the selected tab of each project; read from any thread.
 */
object CurrentChat {
    private val current = ConcurrentHashMap<Project, UUID>()

    fun get(project: Project): UUID? = current[project]

    fun set(project: Project, id: UUID?) {
        if (id == null) current.remove(project) else current[project] = id
    }
}
