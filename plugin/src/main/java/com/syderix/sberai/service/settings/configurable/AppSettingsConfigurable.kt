/*
 * Provides the main plugin settings page, which embeds the advanced page's form inside its own and
 * forwards every lifecycle call to a nested AdvancedSettingsConfigurable so the two behave as one
 * page. createComponent builds the advanced form first and hands it to AppSettingsComponent.
 * isModified, apply and reset each cover the page's own fields and also involve the advanced page,
 * and disposeUIResources disposes both. A reset-to-defaults callback clears the stored URLs and
 * settings, then reloads both forms later on the UI thread.
 */
package com.syderix.sberai.service.settings.configurable

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.settings.AppSettingsComponent

import javax.swing.JComponent

class AppSettingsConfigurable : Configurable {

    /**
     * Parent of the settings component registered in createComponent; disposing it in
     * disposeUIResources disposes that component too.
     */
    private val disposable: Disposable = Disposer.newDisposable()
    private var settingsComponent: AppSettingsComponent? = null
    /**
     * Created once together with this page; only its form is rebuilt on each createComponent call.
     */
    private val advancedSettingsConfigurable = AdvancedSettingsConfigurable()

    override fun getDisplayName(): String {
        return TellaVanBundle.message("giga.code.settings")
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return settingsComponent?.preferredFocusedComponent
    }

    override fun createComponent(): JComponent {
        settingsComponent = AppSettingsComponent(
            advancedSettingsConfigurable.createComponent(),
            inResetToDefaults = {
                AppUrls.resetToDefault()
                AppSettingsState.getInstance().resetToDefaults()
                AppSettingsState.getInstance().resetAdvancedToDefaults()

                ApplicationManager.getApplication().invokeLater {
                    // Runs after the stored values have been reset to defaults, so both forms
                    // reload those defaults. The advanced form then refetches its settings.
                    reset()
                    advancedSettingsConfigurable.reset()
                    advancedSettingsConfigurable.reFetchSettings()
                }
            },
        ).also { Disposer.register(disposable, it) }
        return settingsComponent!!.panel
    }

    override fun isModified(): Boolean {
        val settings = AppSettingsState.getInstance()
        // A change on the advanced page short-circuits the check, so this page's own fields are
        // compared only when the advanced values are unchanged.
        if (advancedSettingsConfigurable.isModified()) return true
        return settingsComponent!!.run {
            wholeLineReplacement != settings.isWholeLineReplacement ||
                    selectedColorRGB != settings.inlineColorRGB ||
                    sendFileName != settings.sendFileName ||
                    cloudIdentify != settings.cloudIdentify ||
                    enableTestGeneration != settings.enableTestGeneration ||
                    autoCompletions != settings.autoCompletions ||
                    blockedCommands != settings.blockedCommands ||
                    useLocalContext != settings.useLocalContext
        }
    }

    @Throws(ConfigurationException::class)
    override fun apply() {
        settingsComponent!!.run {
            validate()
            val state = AppSettingsState.getInstance()
            state.autoCompletions = autoCompletions
            state.isWholeLineReplacement = wholeLineReplacement
            state.inlineColorRGB = selectedColorRGB
            state.sendFileName = sendFileName
            state.cloudIdentify = cloudIdentify
            state.enableTestGeneration = enableTestGeneration
            state.blockedCommands = blockedCommands
            state.useLocalContext = useLocalContext
            // This page's own fields are stored before the advanced page applies, so they are
            // already saved if the advanced step then fails.
            advancedSettingsConfigurable.apply()
        }
    }

    override fun reset() {
        val settings = AppSettingsState.getInstance()
        settingsComponent!!.reset(
            wholeLineReplacement = settings.isWholeLineReplacement,
            inlineColorRGB = settings.inlineColorRGB,
            sendFileName = settings.sendFileName,
            cloudIdentify = settings.cloudIdentify,
            enableTestGeneration = settings.enableTestGeneration,
            autoCompletions = settings.autoCompletions,
            blockedCommands = settings.blockedCommands,
            useLocalContext = settings.useLocalContext
        )
        // Reloads the advanced page's fields as well, so both parts of the combined page show the
        // stored values.
        advancedSettingsConfigurable.reset()
    }

    override fun disposeUIResources() {
        settingsComponent = null
        Disposer.dispose(disposable)
        // Lets the nested page drop its form reference as well.
        advancedSettingsConfigurable.disposeUIResources()
    }
}
