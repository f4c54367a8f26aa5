/*
 * Provides the settings page that edits the service endpoint URLs and the completion tuning
 * values, linking an AdvancedSettingsComponent form to the shared AppUrls holder and the
 * AppSettingsState singleton. The platform builds the form through createComponent, compares it
 * with the stored values in isModified, writes it back in apply and reloads it through reset, and
 * disposeUIResources drops it. getPreferredFocusedComponent, apply and reset dereference the form
 * with !!, so createComponent must have run first. URL values are kept in AppUrls, while the
 * numeric and flag values are kept in AppSettingsState.
 */
package com.syderix.sberai.service.settings.configurable

import com.intellij.openapi.options.Configurable
import com.syderix.sberai.client.config.model.Urls
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.settings.AdvancedSettingsComponent

import javax.swing.JComponent

class AdvancedSettingsConfigurable : Configurable {

    /**
     * Null until createComponent runs and again after disposeUIResources; each createComponent
     * call builds a fresh form.
     */
    private var component: AdvancedSettingsComponent? = null

    override fun getDisplayName(): String {
        return TellaVanBundle.message("giga.code.advanced.settings.display.name")
    }

    override fun getPreferredFocusedComponent(): JComponent {
        return component!!.preferredFocusedComponent
    }

    override fun createComponent(): JComponent {
        component = AdvancedSettingsComponent()
        return component!!.component
    }

    /**
     * Compares every form field with its stored counterpart and stops at the first difference. The
     * unified URL is compared with AppUrls.unifiedUrl rather than with a field of the Urls object.
     */
    override fun isModified(): Boolean {
        val settings = AppSettingsState.getInstance()
        val urls = AppUrls.urls
        // With no form built yet, the page reports no changes instead of throwing.
        val c = component ?: return false
        return c.modelUrl != urls.model ||
                c.timeout != settings.timeout ||
                c.loggingUrl != urls.logger ||
                c.loadUrl != urls.load ||
                c.limitsUrl != urls.limits ||
                c.eventsUrl != urls.events ||
                c.authUrl != urls.auth ||
                c.authV2Url != urls.accountAuth ||
                c.signInUrl != urls.accountSignIn ||
                c.gitverseSignInUrl != urls.accountGitverseSignIn ||
                c.embedderUrl != urls.embeddings ||
                c.rerankerUrl != urls.reranker ||
                c.chatUrl != urls.chat ||
                c.agentUrl != urls.agent ||
                c.unifiedUrl != AppUrls.unifiedUrl ||
                c.testSuiteUrl != urls.testSuite ||
                c.landingUrl != urls.landing ||
                c.logEvents != settings.logEvents ||
                c.overrideLocalProperties != settings.overrideLocalProperties ||
                c.maxTokens != settings.maxTokens ||
                c.maxRightTokens != settings.maxRightTokens ||
                c.maxTokensFromOpenedFiles != settings.maxTokensFromOpenedFiles ||
                c.sendPostContext != settings.sendPostContext ||
                c.completionCaching != settings.completionCaching ||
                c.asyncCompletions != settings.asyncCompletions ||
                c.updaterUrl != urls.updater
    }

    override fun apply() {
        component?.validate()
        val settings = AppSettingsState.getInstance()
        val c = component!!
        // The check must happen before AppUrls.unifiedUrl is overwritten further down, because
        // after that write the two values would always be equal.
        var needRefetch = false
        if (AppUrls.unifiedUrl != c.unifiedUrl) {
            needRefetch = true
        }
        val modelUrl = c.modelUrl
        val loggingUrl = c.loggingUrl
        val loadUrl = c.loadUrl
        val limitsUrl = c.limitsUrl
        val eventsUrl = c.eventsUrl
        val authUrl = c.authUrl
        val authV2Url = c.authV2Url
        val signInUrl = c.signInUrl
        val chatUrl = c.chatUrl
        val agentUrl = c.agentUrl
        val landingUrl = c.landingUrl
        val gitverseSignInUrl = c.gitverseSignInUrl
        val testSuiteUrl = c.testSuiteUrl
        val updaterUrl = c.updaterUrl
        val embedderUrl = c.embedderUrl
        val rerankerUrl = c.rerankerUrl
        // URLs not edited on this page keep their default values
        val urls = Urls(
            authV2Url,
            signInUrl,
            accountGitverseSignIn = gitverseSignInUrl,
            auth = authUrl,
            chat = chatUrl,
            agent = agentUrl,
            landing = landingUrl,
            logger = loggingUrl,
            load = loadUrl,
            limits = limitsUrl,
            events = eventsUrl,
            model = modelUrl,
            testSuite = testSuiteUrl,
            updater = updaterUrl,
            embeddings = embedderUrl,
            reranker = rerankerUrl
        )
        // The whole Urls object is replaced in one assignment, so readers of AppUrls.urls see
        // either the old set or the new set of endpoints.
        AppUrls.urls = urls
        AppUrls.unifiedUrl = c.unifiedUrl
        settings.timeout = c.timeout
        settings.logEvents = c.logEvents
        settings.overrideLocalProperties = c.overrideLocalProperties
        settings.maxTokens = c.maxTokens
        settings.maxRightTokens = c.maxRightTokens
        settings.sendPostContext = c.sendPostContext
        settings.completionCaching = c.completionCaching
        settings.asyncCompletions = c.asyncCompletions
        settings.maxTokensFromOpenedFiles = c.maxTokensFromOpenedFiles
        // A refetch is triggered only by a change of the unified URL. For example, changing only
        // the timeout from 30 to 60 leaves needRefetch false and skips it.
        if (needRefetch) {
            c.reFetchSettings()
        }
    }

    override fun reset() {
        // Reloads the form from its own source of stored values; this throws if no form has been
        // created.
        component!!.reset()
    }

    override fun disposeUIResources() {
        component = null
    }

    /**
     * Does nothing when no form exists. AppSettingsConfigurable calls it after restoring defaults.
     */
    fun reFetchSettings() {
        component?.reFetchSettings()
    }
}
