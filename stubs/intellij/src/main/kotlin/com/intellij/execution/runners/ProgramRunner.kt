// Stand-in for the IntelliJ Platform: runners of run profiles; the stand-in has none.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile

interface ProgramRunner<Settings> {
    companion object {
        @JvmStatic fun getRunner(executorId: String, settings: RunProfile): ProgramRunner<*>? = null
    }
}
