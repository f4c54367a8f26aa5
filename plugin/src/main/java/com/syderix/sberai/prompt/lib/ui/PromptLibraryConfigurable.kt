/*
 * Connects the prompt library panel to the IDE settings dialog. Groups and built-in prompt states
 * are copied from the settings service into the panel on create and reset, and back on apply.
 * Modification is detected by comparing the panel's freshly built maps with the stored ones.
 */
package com.syderix.sberai.prompt.lib.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.JComponent

class PromptLibraryConfigurable : Configurable, Configurable.NoScroll {
    /**
     * Reading component in promptTarget's initializer creates the panel as soon as the
     * configurable is constructed.
     */
    private val component by lazy { PromptLibraryComponent() }

    /**
     * Компонент, содержащий UI для промптов.
     */
    private val promptTarget: PromptLibraryComponent = component

    /**
     * The service is looked up on each access rather than held in a field.
     */
    private val settings: PromptLibrarySettings
        get() = service()

    var promptToSelect: PromptTree.PromptRef?
        get() = promptTarget.promptToSelect
        set(value) {
            promptTarget.promptToSelect = value
        }

    override fun createComponent(): JComponent {
        component.setFrom(
            groups = settings.groups,
            builtInPrompts = settings.builtInPrompts
        )

        return component
    }

    override fun isModified(): Boolean {
        // True when any group or built-in state differs, using map equality over keys and values.
        return component.groups != settings.groups
                || component.builtInPrompts != settings.builtInPrompts
    }

    override fun apply() {
        // The contents are replaced inside the maps that settings returns. After that, isModified
        // compares them as equal until the tree changes again.
        settings.groups.also { groups ->
            groups.clear()
            groups.putAll(component.groups)
        }
        settings.builtInPrompts.also { builtInPrompts ->
            builtInPrompts.clear()
            builtInPrompts.putAll(component.builtInPrompts)
        }

        component.tree.sendTelemetry("settings_ide.prompt_library.apply")
    }

    override fun cancel() {
        // Cancel only sends telemetry and leaves the stored settings untouched.
        component.tree.sendTelemetry("settings_ide.prompt_library.cancel")
    }

    override fun getDisplayName() = TellaVanBundle.message("giga.code.prompt.library.settings")

    override fun reset() {
        component.setFrom(
            groups = settings.groups,
            builtInPrompts = settings.builtInPrompts
        )
    }
}
