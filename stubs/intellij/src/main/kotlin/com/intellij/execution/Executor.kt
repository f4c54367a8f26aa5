// Stand-in for the IntelliJ Platform: executors (Run, Debug, Coverage ...) and their registry.
package com.intellij.execution

import com.intellij.execution.executors.DefaultRunExecutor

abstract class Executor(val id: String)

class ExecutorRegistry private constructor() {
    fun getExecutorById(executorId: String): Executor? = DefaultRunExecutor.getRunExecutorInstance().takeIf { it.id == executorId }

    companion object {
        private val instance = ExecutorRegistry()
        @JvmStatic fun getInstance(): ExecutorRegistry = instance
    }
}
