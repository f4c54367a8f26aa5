// Stand-in for the IntelliJ Platform: the task runner of IntelliJ's own build (JPS).
package com.intellij.task.impl

import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskRunner

class JpsProjectTaskRunner : ProjectTaskRunner() {
    override fun canRun(projectTask: ProjectTask): Boolean = false
}
