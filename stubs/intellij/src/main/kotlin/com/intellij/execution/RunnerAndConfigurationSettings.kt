// Stand-in for the IntelliJ Platform: a run configuration with its run settings.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
    var isTemporary: Boolean = false
    var isActivateToolWindowBeforeRun: Boolean = true
}
