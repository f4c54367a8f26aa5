// Stand-in for the IntelliJ Platform: run configurations of external build systems (Gradle, Maven ...).
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.build.BuildProgressListeners
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.project.Project

open class ExternalSystemRunConfiguration(project: Project, val settings: ExternalSystemTaskExecutionSettings) : RunConfigurationBase<Any>(project)

class ExternalSystemRunConfigurationViewManager : BuildProgressListeners()
