/*
 * Registers the rules screen in settings. The component's actions write through RulesService right
 * away, so isModified always reports false and apply has nothing to do. Each createComponent call
 * builds a fresh RulesComponent that reloads the rules.
 */
package com.syderix.sberai.rules.ui

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.JComponent

/**
 * Settings configurable for managing rules
 */
class RulesConfigurable(private val project: Project) : Configurable, Configurable.NoScroll {

    private var component: RulesComponent? = null

    override fun createComponent(): JComponent {
        component = RulesComponent(project)
        return component!!
    }

    override fun isModified(): Boolean = false

    override fun apply() {
        // No changes to apply
    }

    override fun getDisplayName(): String = TellaVanBundle.message("giga.code.rules.settings")

    override fun disposeUIResources() {
        component = null
    }
}
