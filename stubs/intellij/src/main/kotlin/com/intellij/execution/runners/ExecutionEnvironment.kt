// Stand-in for the IntelliJ Platform: what is run, how, and in which project.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val project: Project, val runProfile: RunProfile, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?)

class ExecutionEnvironmentBuilder(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
    /**
     * Attaches no runner and never fails, unlike the platform's builder, which needs a runner for
     * the profile.
     */
    fun build(): ExecutionEnvironment = ExecutionEnvironment(executor, settings.configuration.project, settings.configuration, settings)
}
