/*
 * Backs the Advanced settings page: it builds an AdvancedSettingsComponent form, compares its
 * values with the shared AppSettingsState singleton, writes them back on apply and reloads them on
 * reset. The form exists only between createComponent and disposeUIResources, so
 * getPreferredFocusedComponent, apply and reset rely on createComponent having run first. The form
 * and this class share one Disposable, which is handed to the form at creation and disposed when
 * the UI is released.
 */
package com.syderix.sberai.service.settings.configurable

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.settings.AdvancedSettingsComponent
import javax.swing.JComponent

class AdvancedSettingsConfigurable : Configurable {
    /**
     * Parent disposable given to the form, so anything the form registers under it is disposed
     * together in disposeUIResources.
     */
    private val disposable = Disposer.newDisposable()

    /**
     * Null until createComponent runs, and null again after disposeUIResources.
     */
    private var component: AdvancedSettingsComponent? = null

    override fun getDisplayName(): String = "Advanced"

    override fun getPreferredFocusedComponent(): JComponent {
        return component!!.preferredFocusedComponent
    }

    override fun createComponent(): JComponent {
        component = AdvancedSettingsComponent(disposable)
        return component!!.panel
    }

    override fun isModified(): Boolean {
        val settings = AppSettingsState.instance
        // With no form built there is nothing to differ, so the result is false. Otherwise any
        // single field that differs from the stored state marks the page modified. The form's
        // configUrl is checked against the stored configServiceUrl.
        return (component?.let {
            it.modelUrl != settings.mlUrl ||
                    it.timeout != settings.timeout ||
                    it.loggingUrl != settings.logsUrl ||
                    it.authUrl != settings.authUrl ||
                    it.authV2Url != settings.authV2Url ||
                    it.signInUrl != settings.signInUrl ||
                    it.gitverseSignInUrl != settings.gitverseSignInUrl ||
                    it.chatUrl != settings.chatUrl ||
                    it.chatCommandsUrl != settings.chatCommandsUrl ||
                    it.configUrl != settings.configServiceUrl ||
                    it.unifiedUrl != settings.unifiedUrl ||
                    it.testSuiteUrl != settings.testSuiteUrl ||
                    it.landingUrl != settings.landingUrl ||
                    it.logEvents != settings.logEvents ||
                    it.overrideLocalProperties != settings.overrideLocalProperties ||
                    it.maxTokens != settings.maxTokens ||
                    it.maxRightTokens != settings.maxRightTokens ||
                    it.maxTokensFromOpenedFiles != settings.maxTokensFromOpenedFiles ||
                    it.sendPostContext != settings.sendPostContext ||
                    it.completionCaching != settings.completionCaching ||
                    it.asyncCompletions != settings.asyncCompletions ||
                    it.codeReviewUrl != settings.codeReviewUrl ||
                    it.vulnerabilityDetectionUrl != settings.vulnerabilityDetectionUrl ||
                    it.updaterUrl != settings.updaterUrl
        } ?: false)
    }

    override fun apply() {
        // Validation runs before any value is written, so if it throws, the stored state stays as
        // it was.
        component?.validate()
        val settings = AppSettingsState.instance
        // The listed URL fields go through resetUrls in exactly this argument order. The remaining
        // URLs and the non-URL options are then set directly on the state.
        settings.resetUrls(
            component!!.modelUrl,
            component!!.loggingUrl,
            component!!.authUrl,
            component!!.authV2Url,
            component!!.signInUrl,
            component!!.chatUrl,
            component!!.chatCommandsUrl,
            component!!.landingUrl,
            component!!.gitverseSignInUrl,
            component!!.testSuiteUrl,
            component!!.updaterUrl
        )
        settings.unifiedUrl = component!!.unifiedUrl
        settings.configServiceUrl = component!!.configUrl
        settings.testSuiteUrl = component!!.testSuiteUrl
        settings.timeout = component!!.timeout
        settings.logEvents = component!!.logEvents
        settings.overrideLocalProperties = component!!.overrideLocalProperties
        settings.maxTokens = component!!.maxTokens
        settings.maxRightTokens = component!!.maxRightTokens
        settings.sendPostContext = component!!.sendPostContext
        settings.completionCaching = component!!.completionCaching
        settings.asyncCompletions = component!!.asyncCompletions
        settings.maxTokensFromOpenedFiles = component!!.maxTokensFromOpenedFiles
        settings.codeReviewUrl = component!!.codeReviewUrl
        settings.vulnerabilityDetectionUrl = component!!.vulnerabilityDetectionUrl
    }

    override fun reset() {
        // Pushes the stored values into the form, which must already exist.
        component!!.reset(AppSettingsState.instance)
    }

    override fun disposeUIResources() {
        // The reference is dropped before disposal, so isModified returns false from this point
        // on.
        component = null
        Disposer.dispose(disposable)
    }
}
