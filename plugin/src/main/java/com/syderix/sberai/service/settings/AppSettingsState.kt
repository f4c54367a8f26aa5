/*
 * Application-wide settings component that the IDE persists to JarvisSettings.xml. getState hands
 * over the live object, so the IDE serializes its current property values. On startup the IDE
 * calls either loadState, which copies the stored values in and then compares the stored install
 * timestamp with the plugin's, or noStateLoaded, which applies both reset groups. The companion's
 * derived flags each combine a Feature toggle with a user switch read from getInstance(). The
 * request-config builders turn timeout into Apache HttpClient 4 socket timeouts.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.OptionTag
import com.syderix.sberai.completion.inline.render.GraphicsUtils
import com.syderix.sberai.service.context.ContextManagerMode
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.testgen.api.TestSuiteConfig
import com.syderix.sberai.util.openapi.PluginUtils
import org.apache.http.client.config.RequestConfig

@State(name = "com.syderix.sberai.service.settings.AppSettingsState", storages = [Storage("JarvisSettings.xml")])
class AppSettingsState : PersistentStateComponent<AppSettingsState> {
    // Completions
    var timeout: Long = 1
    val maxSuggestions = 3
    var maxTokens: Int = 400
    var maxRightTokens: Int = 400
    var contextManagerMode: ContextManagerMode = ContextManagerMode.FULL
    var maxTokensFromOpenedFiles: Int = 1
    var autoCompletions: Boolean = true
    var useLocalContext: Boolean = true
    /**
     * The setter publishes FeatureListener.TOPIC only when the value actually changes, so
     * assigning the current value again notifies no one.
     */
    var enableTestGeneration: Boolean = false
        set(value) {
            val previous = field
            field = value
            if (previous != value) {
                ApplicationManager.getApplication().messageBus
                    .syncPublisher(FeatureListener.TOPIC).update()
            }
        }

    // Settings
    var logEvents: Boolean = false
    /**
     * loadState forces this back to true whenever the plugin's install timestamp differs from the
     * stored one.
     */
    var overrideLocalProperties: Boolean = true
    var isWholeLineReplacement: Boolean = false
    var sendPostContext: Boolean = true
    var sendFileName: Boolean = false
    var cloudIdentify: Boolean = false
    var completionCaching: Boolean = true
    var asyncCompletions: Boolean = true
    /**
     * Writable only inside this class; resetToDefaults sets it back to true.
     */
    var showAutoSwitchToDSModelNotification: Boolean = true
        private set
    /**
     * Packed RGB int, as returned by Color.rgb.
     */
    var inlineColorRGB: Int = GraphicsUtils.defaultCompletionColor.rgb
    var blockedCommands: String = ""
    var enableSemanticSearch: Boolean = false
    var showInlineChatToolbarOnSelection: Boolean = false
    var lookupPriority2: Boolean = false

    enum class Mode { LOOKUP, INLINE }

    /**
     * The getter returns the stored field only while Feature.LOOKUP is enabled; otherwise every
     * read yields INLINE.
     */
    var mode: Mode = Mode.INLINE
        get() = if (Feature.LOOKUP.isEnabled) field else Mode.INLINE

    /**
     * TestSuiteConfig is a nested object, so TestSuiteConfigConverter turns it into an option
     * value for the XML.
     */
    @OptionTag(converter = TestSuiteConfigConverter::class)
    var testSuiteConfig: TestSuiteConfig = TestSuiteConfig()
    /**
     * Stays null until loadState records PluginUtils.getPluginInstalledAt(), so the first load
     * after an older file always counts as an update.
     */
    var pluginInstalledAt: Long? = null

    override fun getState(): AppSettingsState = this

    /**
     * Runs only when no stored state exists, so a fresh install gets the reset values rather than
     * the field initializers; for example, timeout goes from 1 to 3000 and sendFileName from false
     * to true.
     */
    override fun noStateLoaded() {
        resetToDefaults()
        resetAdvancedToDefaults()
    }

    /**
     * The timestamp check must follow copyBean because it compares against the just-loaded value;
     * if it differs, overrideLocalProperties is forced on and the new timestamp is kept for the
     * next save.
     */
    override fun loadState(state: AppSettingsState) {
        XmlSerializerUtil.copyBean(state, this)
        if (this.pluginInstalledAt != PluginUtils.getPluginInstalledAt()) {
            onPluginUpdatedOrReinstalled()
            this.pluginInstalledAt = PluginUtils.getPluginInstalledAt()
        }
    }

    private fun onPluginUpdatedOrReinstalled() {
        // On plugin update (or reinstall) set overrideLocalProperties to true
        this.overrideLocalProperties = true
    }

    /**
     * Basic group only; mode, the test-generation switch and the advanced fields are left as they
     * are.
     */
    fun resetToDefaults() {
        autoCompletions = true
        useLocalContext = true
        inlineColorRGB = GraphicsUtils.defaultCompletionColor.rgb
        showAutoSwitchToDSModelNotification = true
    }

    /**
     * Advanced group, covering the token limits, timeout and context switches; it does not touch
     * autoCompletions or inlineColorRGB.
     */
    fun resetAdvancedToDefaults() {
        timeout = DEFAULT_TIMEOUT
        logEvents = false
        overrideLocalProperties = true
        maxTokens = DEFAULT_TOKENS
        maxRightTokens = DEFAULT_RIGHT_TOKENS
        maxTokensFromOpenedFiles = DEFAULT_TOKENS_FROM_OPENED_FILES
        sendPostContext = true
        sendFileName = true
        cloudIdentify = false
        completionCaching = true
        asyncCompletions = true
        contextManagerMode = ContextManagerMode.FULL
    }

    /** Apache 4 request config for short calls: pool wait and connect from TellaVanProperties, read = [timeout]. */
    fun toFastCallRequestConfig(): RequestConfig = requestConfig(timeout.toInt())

    /** As [toFastCallRequestConfig], with the short read timeout of the local context manager. */
    fun toContextManagerConfig(): RequestConfig = requestConfig(CONTEXT_MANAGER_SOCKET_TIMEOUT_MS)

    /** As [toFastCallRequestConfig], with thirty times [timeout] as the read timeout of test-case generation. */
    fun toTestcaseRequestConfig(): RequestConfig = requestConfig(30 * timeout.toInt())

    /**
     * Pool-wait and connect timeouts always come from TellaVanProperties, truncated from Long by
     * toInt; only the socket (read) timeout varies. With timeout = 3000, fast calls get 3000 ms,
     * test cases 90000 ms and the context manager 100 ms.
     */
    private fun requestConfig(socketTimeout: Int): RequestConfig = RequestConfig.custom()
        .setConnectionRequestTimeout(TellaVanProperties.connectionRequestTimeoutMs.toInt())
        .setConnectTimeout(TellaVanProperties.connectTimeoutMs.toInt())
        .setSocketTimeout(socketTimeout)
        .build()

    /**
     * Leaves out blockedCommands, mode, the semantic-search, toolbar and lookup flags, and
     * pluginInstalledAt.
     */
    override fun toString(): String {
        return "AppSettingsState(timeout=$timeout, maxSuggestions=$maxSuggestions, maxTokens=$maxTokens, " +
                "maxRightTokens=$maxRightTokens, contextManagerMode=$contextManagerMode, " +
                "maxTokensFromOpenedFiles=$maxTokensFromOpenedFiles, " +
                "autoCompletions=$autoCompletions, " +
                "useLocalContext=$useLocalContext, " +
                "enableTestGeneration=$enableTestGeneration, " +
                "logEvents=$logEvents, overrideLocalProperties=$overrideLocalProperties, " +
                "isWholeLineReplacement=$isWholeLineReplacement, sendPostContext=$sendPostContext, " +
                "sendFileName=$sendFileName, cloudIdentify=$cloudIdentify, " +
                "completionCaching=$completionCaching, asyncCompletions=$asyncCompletions, " +
                "showAutoSwitchToDSModelNotification=$showAutoSwitchToDSModelNotification, " +
                "inlineColorRGB=$inlineColorRGB, " +
                "testSuiteConfig=$testSuiteConfig)"
    }

    companion object {
        /**
         * Lookup of the application-level service instance that the IDE loads state into.
         */
        @JvmStatic
        fun getInstance(): AppSettingsState = ApplicationManager.getApplication()
            .getService(AppSettingsState::class.java)

        val logger: Logger = Logger.getInstance(AppSettingsState::class.java)
        const val DEFAULT_TIMEOUT: Long = 3000
        private const val CONTEXT_MANAGER_SOCKET_TIMEOUT_MS = 100
        const val DEFAULT_TOKENS: Int = 3000
        const val DEFAULT_RIGHT_TOKENS: Int = 500
        const val DEFAULT_TOKENS_FROM_OPENED_FILES: Int = 5000

        /**
         * Each derived flag below is true only when both the feature toggle and the user setting
         * allow it, and each reads getInstance() on every access.
         */
        val isTestsEnabled: Boolean
            get() = Feature.TEST_GENERATION.isEnabled && getInstance().enableTestGeneration

        val isContextManagerEnabled: Boolean
            get() = Feature.CONTEXT_MANAGER.isEnabled && getInstance().contextManagerMode != ContextManagerMode.OFF

        val isSemanticSearchEnabled: Boolean
            get() = Feature.SEMANTIC_SEARCH.isEnabled() && getInstance().enableSemanticSearch

        /**
         * Depends on isContextManagerEnabled, so contextManagerMode OFF disables BM25 whatever its
         * own feature flag says.
         */
        val isCompletionRagBM25Enabled: Boolean
            get() = isContextManagerEnabled && Feature.COMPLETION_RAG_BM25.isEnabled

        val isCompletionPsiRagEnabled: Boolean
            get() = getInstance().useLocalContext && Feature.COMPLETION_PSI_RAG.isEnabled
    }
}
