/*
 * Backs the top-level plugin settings page, which hosts the Advanced page inside its own form.
 * createComponent builds the Advanced panel first and passes it to AppSettingsComponent, together
 * with a callback that restores both groups of defaults. isModified, apply, reset and
 * disposeUIResources each handle the general options against AppSettingsState and also forward to
 * the nested AdvancedSettingsConfigurable. Most methods dereference settingsComponent with !!, so
 * they need createComponent to have run first.
 */
package com.syderix.sberai.service.settings.configurable

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.settings.AppSettingsComponent
import javax.swing.JComponent
import javax.swing.SwingUtilities

class AppSettingsConfigurable : Configurable {
    private val disposable = Disposer.newDisposable()
    private var settingsComponent: AppSettingsComponent? = null
    /**
     * Created once with this page and driven through this page's lifecycle calls. Its form is
     * embedded in this page's panel.
     */
    private val advancedSettingsConfigurable: AdvancedSettingsConfigurable = AdvancedSettingsConfigurable()

    override fun getDisplayName(): String = "TellaVan Settings"

    override fun getPreferredFocusedComponent(): JComponent? {
        return settingsComponent?.preferredFocusedComponent
    }

    override fun createComponent(): JComponent {
        // The lambda is the restore-defaults action: it resets both the general and the advanced
        // stored settings, then refreshes both forms from the new values.
        settingsComponent = AppSettingsComponent(disposable, advancedSettingsConfigurable.createComponent()) {
            AppSettingsState.instance.resetToDefaults()
            AppSettingsState.instance.resetAdvancedToDefaults()

            // The form refresh is queued on the Swing event thread instead of running inline. It
            // therefore runs only after the event handling that fired the callback has finished.
            SwingUtilities.invokeLater {
                reset()
                advancedSettingsConfigurable.reset()
            }
        }
        return settingsComponent!!.panel
    }

    override fun isModified(): Boolean {
        val settings = AppSettingsState.instance
        // The advanced check comes first and short-circuits, so the general fields are compared
        // only when the advanced page reports no change. The form's lookupPriority is matched
        // against the stored lookupPriority2.
        return advancedSettingsConfigurable.isModified ||
            settingsComponent!!.wholeLineReplacement != settings.isWholeLineReplacement ||
            settingsComponent!!.mode != settings.mode ||
            settingsComponent!!.selectedColorRGB != settings.inlineColorRGB ||
            settingsComponent!!.searchForUpdates != settings.searchForUpdates ||
            settingsComponent!!.automaticPluginUpdates != settings.automaticPluginUpdates ||
            settingsComponent!!.sendFileName != settings.sendFileName ||
            settingsComponent!!.cloudIdentify != settings.cloudIdentify ||
            settingsComponent!!.enableVulnerabilityDetection != settings.enableVulnerabilityDetection ||
            settingsComponent!!.enableTestGeneration != settings.enableTestGeneration ||
            settingsComponent!!.showInlineChatToolbarOnTextSelection != settings.showInlineChatToolbarOnSelection ||
            settingsComponent!!.autoCompletions != settings.autoCompletions ||
            settingsComponent!!.lookupPriority != settings.lookupPriority2
    }

    @Throws(ConfigurationException::class)
    override fun apply() {
        // Validation runs before any write. The general options are stored before the advanced
        // page is applied, and that page validates its own form separately.
        settingsComponent!!.validate()
        val settings = AppSettingsState.instance
        settings.autoCompletions = settingsComponent!!.autoCompletions
        settings.isWholeLineReplacement = settingsComponent!!.wholeLineReplacement
        settings.mode = settingsComponent!!.mode
        settings.inlineColorRGB = settingsComponent!!.selectedColorRGB
        settings.searchForUpdates = settingsComponent!!.searchForUpdates
        settings.automaticPluginUpdates = settingsComponent!!.automaticPluginUpdates
        settings.sendFileName = settingsComponent!!.sendFileName
        settings.cloudIdentify = settingsComponent!!.cloudIdentify
        settings.enableVulnerabilityDetection = settingsComponent!!.enableVulnerabilityDetection
        settings.enableTestGeneration = settingsComponent!!.enableTestGeneration
        settings.showInlineChatToolbarOnSelection = settingsComponent!!.showInlineChatToolbarOnTextSelection
        settings.lookupPriority2 = settingsComponent!!.lookupPriority

        // Applying the nested page here lets one Apply action save both forms.
        advancedSettingsConfigurable.apply()
    }

    override fun reset() {
        val settings = AppSettingsState.instance
        settingsComponent!!.reset(
            settings.isWholeLineReplacement,
            settings.mode,
            settings.lookupPriority2,
            settings.inlineColorRGB,
            settings.searchForUpdates,
            settings.automaticPluginUpdates,
            settings.sendFileName,
            settings.cloudIdentify,
            settings.enableVulnerabilityDetection,
            settings.enableTestGeneration,
            settings.showInlineChatToolbarOnSelection,
            settings.autoCompletions,
        )

        // Keeps the nested form in step whenever this page reloads from the stored state.
        advancedSettingsConfigurable.reset()
    }

    override fun disposeUIResources() {
        settingsComponent = null
        Disposer.dispose(disposable)

        // This page's disposable is released first, and then the nested page releases its own form
        // and disposable.
        advancedSettingsConfigurable.disposeUIResources()
    }
}
