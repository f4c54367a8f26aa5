// Stand-in for the IntelliJ Platform: run configurations for a code element; the stand-in has no producers, so none.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.psi.PsiElement

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings)

class ConfigurationContext(val psiLocation: PsiElement?) {
    val configurationsFromContext: List<ConfigurationFromContext>? get() = null
}
