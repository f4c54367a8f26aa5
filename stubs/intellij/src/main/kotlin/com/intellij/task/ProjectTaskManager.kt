// Stand-in for the IntelliJ Platform: project build tasks; the stand-in builds nothing.
package com.intellij.task

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ProjectTask

class ModuleBuildTask(val module: Module) : ProjectTask

class ProjectTaskContext

class ProjectTaskManager {
    interface Result

    /**
     * The three flags are ignored here and the task holds only the module, whereas IntelliJ's task
     * records whether the build is incremental and which dependent modules it includes.
     */
    fun createModulesBuildTask(module: Module, isIncrementalBuild: Boolean, includeDependentModules: Boolean, includeRuntimeDependencies: Boolean): ProjectTask =
        ModuleBuildTask(module)

    companion object {
        @JvmStatic fun getInstance(project: Project): ProjectTaskManager = project.service()
    }
}

interface ProjectTaskListener {
    fun started(context: ProjectTaskContext) {}
    fun finished(result: ProjectTaskManager.Result) {}

    companion object {
        @JvmField val TOPIC: Topic<ProjectTaskListener> = Topic("Project task events", ProjectTaskListener::class.java)
    }
}

abstract class ProjectTaskRunner {
    abstract fun canRun(projectTask: ProjectTask): Boolean

    companion object {
        @JvmField val EP_NAME: ExtensionPointName<ProjectTaskRunner> = ExtensionPointName("com.intellij.projectTaskRunner")
    }
}
