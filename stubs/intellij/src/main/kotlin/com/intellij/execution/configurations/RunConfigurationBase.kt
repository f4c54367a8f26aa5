// Stand-in for the IntelliJ Platform: run profiles and configurations.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

interface RunProfile

interface RunConfiguration : RunProfile {
    val project: Project
}

abstract class RunConfigurationBase<T>(override val project: Project) : RunConfiguration {
    fun <V> getCopyableUserData(key: Key<V>): V? = null
}
