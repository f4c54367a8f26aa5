/*
 * Starts a run for a PSI element using the first run configuration the IDE derives from that
 * element's context, and prefers the Coverage executor when a runner accepts it. The settings are
 * marked temporary and kept from activating the tool window. The configuration gets coverage setup
 * and a manifest-shortened command line before an environment is built under a read action. The
 * returned RunListeners holds the executor id, the environment and the element's file, and is
 * created before the profile is restarted.
 */
package com.syderix.sberai.testgen.api.utils.run

import com.tellavan.test.api.utils.run.CompilationFailedException
import com.intellij.execution.ConfigurationWithCommandLineShortener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.ShortenCommandLine
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.syderix.sberai.testgen.api.utils.CoverageConfigUtils

/**
 * A helper class to run arbitrary element.
 * Supports running under Coverage.
 */
object RunHelper {

    /**
     * Finds a viable for the provided element run configuration, starts the run under Coverage (if can)
     * and returns executor and execution environment that can be used to attach listeners.
     *
     * @throws CompilationFailedException if no run configuration is found for the element.
     */
    fun run(element: PsiElement, project: Project, pi: ProgressIndicator): RunListeners {
        val context = ConfigurationContext(element)
        // Only the first candidate is used; a null or empty result ends in
        // CompilationFailedException with a default, non-aborted status.
        val configFromContext = context.configurationsFromContext
            ?.firstOrNull()
            ?: throw CompilationFailedException(CompilationStatus(), "No configuration to run!")

        // Cancellation is checked here and again just before launch, so a cancelled indicator
        // stops the work before anything runs.
        pi.checkCanceled()

        val runnerAndConfigSettings = configFromContext.configurationSettings
        runnerAndConfigSettings.run {
            isTemporary = true
            isActivateToolWindowBeforeRun = false
        }
        val runConfig = runnerAndConfigSettings.configuration

        if (runConfig is RunConfigurationBase<*>) {
            CoverageConfigUtils.configure(runConfig)
        }

        if (runConfig is ConfigurationWithCommandLineShortener) {
            // The manifest shortener keeps a long classpath off the command line.
            runConfig.shortenCommandLine = ShortenCommandLine.MANIFEST
        }

        // Coverage is used only when a runner accepts this configuration and its executor is
        // registered; otherwise the default Run executor is used.
        val executor = if (ProgramRunner.getRunner("Coverage", runConfig) != null) {
            ExecutorRegistry.getInstance().getExecutorById("Coverage")
                ?: DefaultRunExecutor.getRunExecutorInstance()
        } else {
            DefaultRunExecutor.getRunExecutorInstance()
        }
        val builder = ExecutionUtil
            .createEnvironment(executor, runnerAndConfigSettings)
            ?: throw IllegalStateException("Unable to create execution environment builder!")
        // The build is wrapped in a read action, as it may read PSI and project model state.
        val env = ReadAction.compute<ExecutionEnvironment, RuntimeException> { builder.build() }

        val executionId = executor.id

        return RunListeners(executionId, env, element.containingFile.virtualFile).also {
            pi.checkCanceled()

            // The project-level coverage setup runs after the environment exists and immediately
            // before the launch.
            CoverageConfigUtils.configure(project)

            // Launches the environment, replacing a run of the same profile if one is active.
            ExecutionManager.getInstance(project).restartRunProfile(env)
        }

    }
}
