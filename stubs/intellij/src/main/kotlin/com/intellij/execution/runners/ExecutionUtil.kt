// Stand-in for the IntelliJ Platform: helpers to run configurations.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings

object ExecutionUtil {
    @JvmStatic
    fun createEnvironment(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? = ExecutionEnvironmentBuilder(executor, settings)
}
