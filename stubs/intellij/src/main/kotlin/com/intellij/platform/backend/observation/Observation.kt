// Stand-in for the IntelliJ Platform: nothing configures a project in the background, so it is ready at once.
package com.intellij.platform.backend.observation

import com.intellij.openapi.project.Project

object Observation {
    suspend fun awaitConfiguration(project: Project, messageCallback: ((String) -> Unit)? = null): Boolean = false
}
