// Stand-in for the IntelliJ Platform: settings pages.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    @Throws(ConfigurationException::class) fun apply()
    fun reset() {}
    fun cancel() {}
    fun disposeUIResources() {}
    fun getPreferredFocusedComponent(): JComponent? = null
    fun getHelpTopic(): String? = null

    interface NoScroll
}

interface ConfigurableWithId {
    fun getId(): String
}

interface SearchableConfigurable : Configurable, ConfigurableWithId

abstract class ConfigurableProvider {
    abstract fun createConfigurable(): Configurable?
    open fun canCreateConfigurable(): Boolean = true
}

open class ConfigurationException(message: String?, val title: String? = null) : Exception(message)
