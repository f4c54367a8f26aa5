/*
 * Holds the plugin's application-wide settings, saved to an XML file by the IDE's state machinery,
 * and derives HTTP request configurations and feature checks from them. The IDE calls getState to
 * save this very object, then either loadState to copy a saved instance into it or noStateLoaded
 * on a first run to fill defaults; both paths fall back to a classpath properties file for server
 * URLs. Most setters pass the old and new value to logIfChanged before storing, and a few also
 * publish a FeatureListener update or start and stop the update watcher. The companion object
 * loads the properties once and exposes timeouts, profiler and metrics values and combined feature
 * checks.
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
import com.syderix.sberai.lifecycle.plugin.PluginUpdateWatcher
import com.syderix.sberai.service.context.ContextManagerMode
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.ChangeSettingsEvent
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.model.SettingsResponse
import com.syderix.sberai.testgen.api.TestSuiteConfig
import com.syderix.sberai.util.extention.getBoolean
import com.syderix.sberai.util.extention.getDuration
import com.syderix.sberai.util.extention.getFloat
import com.syderix.sberai.util.extention.getInt
import com.syderix.sberai.util.extention.getLong
import com.syderix.sberai.util.extention.getPattern
import com.syderix.sberai.util.openapi.PluginUtils
import org.apache.http.client.config.RequestConfig
import java.io.IOException
import java.time.Duration
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.regex.Pattern

/**
 * Supports storing the application settings in a persistent way.
 * The [State] and [Storage] annotations define the name of the data
 * and the file name where these persistent application settings are stored.
 */
@State(
    name = "com.syderix.sberai.service.settings.AppSettingsState",
    storages = [Storage("JarvisSettings.xml")]
)
/**
 * One instance is obtained through the companion's instance getter, which asks the application for
 * this service.
 */
class AppSettingsState : PersistentStateComponent<AppSettingsState> {

    /**
     * Each URL setter logs a change event only when the new string differs from the stored one,
     * then stores it unconditionally.
     */
    var mlUrl: String = ""
        set(value) {
            logIfChanged("mlUrl", field, value)
            field = value
        }

    var logsUrl: String = ""
        set(value) {
            logIfChanged("logsUrl", field, value)
            field = value
        }

    var chatUrl: String = ""
        set(value) {
            logIfChanged("chatUrl", field, value)
            field = value
        }

    var chatCommandsUrl: String = ""
        set(value) {
            logIfChanged("chatCommandsUrl", field, value)
            field = value
        }

    var configServiceUrl: String = ""
        set(value) {
            logIfChanged("configServiceUrl", field, value)
            field = value
        }

    var unifiedUrl: String = ""
        set(value) {
            logIfChanged("unifiedUrl", field, value)
            field = value
        }

    var testSuiteUrl: String = ""
        set(value) {
            logIfChanged("testSuiteUrl", field, value)
            field = value
        }
    var updaterUrl: String = ""
        set(value) {
            logIfChanged("updaterUrl", field, value)
            field = value
        }

    var authUrl: String = ""
        set(value) {
            logIfChanged("authUrl", field, value)
            field = value
        }

    var authV2Url: String = ""
        set(value) {
            logIfChanged("authV2Url", field, value)
            field = value
        }

    var signInUrl: String = ""
        set(value) {
            logIfChanged("signInUrl", field, value)
            field = value
        }

    var gitverseSignInUrl: String = ""
        set(value) {
            logIfChanged("gitverseSignInUrl", field, value)
            field = value
        }

    var landingUrl: String = ""
        set(value) {
            logIfChanged("landingUrl", field, value)
            field = value
        }

    /**
     * Used as milliseconds by the request configurations below; resetAdvancedToDefaults sets it to
     * DEFAULT_TIMEOUT, 3000.
     */
    var timeout: Int = 1
        set(value) {
            logIfChanged("timeout", field, value)
            field = value
        }

    /**
     * Derived on every read, so it follows the current timeout: with timeout 3000 it yields 30 *
     * 3000 = 90000 ms.
     */
    private val testcaseSocketTimeout: Int
        get() = 30 * timeout

    var isEnterprise: Boolean = false
        set(value) {
            logIfChanged("isEnterprise", field, value)
            field = value
        }

    val maxSuggestions: Int = 3

    var maxTokens: Int = 400
        set(value) {
            logIfChanged("maxTokens", field, value)
            field = value
        }

    var maxRightTokens: Int = 400
        set(value) {
            logIfChanged("maxRightTokens", field, value)
            field = value
        }

    var contextManagerMode: ContextManagerMode = ContextManagerMode.FULL
        set(value) {
            logIfChanged("contextManagerMode", field, value)
            field = value
        }

    var maxTokensFromOpenedFiles: Int = 1
        set(value) {
            logIfChanged("maxTokensFromOpenedFiles", field, value)
            field = value
        }

    var autoCompletions: Boolean = true
        set(value) {
            logIfChanged("autoCompletions", field, value)
            field = value
        }

    /**
     * The setter is private and does not log.
     */
    var enableCodeReview: Boolean = false
        private set

    var enableVulnerabilityDetection: Boolean = false
        set(value) {
            logIfChanged("enableVulnerabilityDetection", field, value)
            field = value
        }

    /**
     * Read by isSemanticSearchEnabled together with the SEMANTIC_SEARCH feature; its setter is
     * private.
     */
    var enableSemanticSearch: Boolean = false
        private set

    /**
     * The listener update is published synchronously on the application message bus, and only when
     * the value really changes, so assigning the current value again notifies nobody.
     */
    var enableTestGeneration: Boolean = false
        set(value) {
            logIfChanged("enableTestGeneration", field, value)
            if (field != value) {
                field = value
                ApplicationManager.getApplication().messageBus
                    .syncPublisher(FeatureListener.TOPIC).update()
            }
        }

    /**
     * The change event uses the name showInlineChatToolbarOnTextSelection, not the property name;
     * like enableTestGeneration, subscribers are notified only on a real change.
     */
    var showInlineChatToolbarOnSelection: Boolean = false
        set(value) {
            logIfChanged("showInlineChatToolbarOnTextSelection", field, value)
            if (field != value) {
                field = value
                ApplicationManager.getApplication().messageBus
                    .syncPublisher(FeatureListener.TOPIC).update()
            }
        }

    var logEvents: Boolean = false
        set(value) {
            logIfChanged("logEvents", field, value)
            field = value
        }

    var overrideLocalProperties: Boolean = true
        set(value) {
            logIfChanged("overrideLocalProperties", field, value)
            field = value
        }

    /**
     * The change event uses the name wholeLineReplacement.
     */
    var isWholeLineReplacement: Boolean = false
        set(value) {
            logIfChanged("wholeLineReplacement", field, value)
            field = value
        }

    var sendPostContext: Boolean = true
        set(value) {
            logIfChanged("sendPostContext", field, value)
            field = value
        }

    var sendFileName: Boolean = false
        set(value) {
            logIfChanged("sendFileName", field, value)
            field = value
        }

    var cloudIdentify: Boolean = false
        set(value) {
            logIfChanged("cloudIdentify", field, value)
            field = value
        }

    var completionCaching: Boolean = true
        set(value) {
            logIfChanged("completionCaching", field, value)
            field = value
        }

    var asyncCompletions: Boolean = true
        set(value) {
            logIfChanged("asyncCompletions", field, value)
            field = value
        }

    var showAutoSwitchToDSModelNotification: Boolean = true
        private set

    /**
     * Logged as searchForNewVersions. Turning it on starts PluginUpdateWatcher only when
     * PluginUtils.getProject() returns a project; turning it off always calls stop, even if the
     * value was already false.
     */
    var searchForUpdates: Boolean = true
        set(value) {
            logIfChanged("searchForNewVersions", field, value)
            field = value
            if (value) {
                PluginUtils.getProject()?.let {
                    PluginUpdateWatcher.start()
                }
            } else {
                PluginUpdateWatcher.stop()
            }
        }

    /**
     * Enabling automatic updates forces searchForUpdates on first, so that setter runs and may
     * start the watcher; disabling it leaves searchForUpdates unchanged.
     */
    var automaticPluginUpdates: Boolean = true
        set(value) {
            if (value && !searchForUpdates) {
                searchForUpdates = true
            }
            logIfChanged("automaticPluginUpdates", field, value)
            field = value
        }

    var inlineColorRGB: Int = GraphicsUtils.defaultCompletionColor.rgb
        set(value) {
            logIfChanged("inlineColorRGB", field, value)
            field = value
        }

    enum class Mode { LOOKUP, INLINE }

    /**
     * The getter hides the stored value while the LOOKUP feature is off: with the stored value
     * LOOKUP and the feature disabled, reads return INLINE.
     */
    var mode: Mode = DEFAULT_MODE
        get() {
            if (!AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.LOOKUP)) {
                return Mode.INLINE
            }
            return field
        }
        set(value) {
            // Compares through the getter rather than the field, so the logged old value is the
            // one callers saw, possibly INLINE, not the raw stored value.
            logIfChanged("mode", mode, value)
            field = value
        }

    /**
     * The change event uses the name lookupPriority.
     */
    var lookupPriority2: Boolean = false
        set(value) {
            logIfChanged("lookupPriority", field, value)
            field = value
        }

    var codeReviewUrl: String = ""
        set(value) {
            logIfChanged("codeReviewUrl", field, value)
            field = value
        }

    var vulnerabilityDetectionUrl: String = ""
        set(value) {
            logIfChanged("vulnerabilityDetectionUrl", field, value)
            field = value
        }

    /**
     * Serialized through TestSuiteConfigConverter instead of the default bean mapping.
     */
    @OptionTag(converter = TestSuiteConfigConverter::class)
    var testSuiteConfig: TestSuiteConfig = TestSuiteConfig()
        set(value) {
            if (field != value) {
                logIfChanged("testSuiteConfig", field, value)
            }
            field = value
        }

    /**
     * Feature names last passed to resetFeatures; isFeatureEnabled matches against this list, so
     * while it is empty every feature reads as disabled.
     */
    private var enabledFeatures: List<String> = emptyList()

    /**
     * Built on first access and then reused for every call to toFastCallRequestConfig. The socket
     * timeout is the value of timeout at that moment; the two connection timeouts come from the
     * properties, falling back to 100 ms and 500 ms.
     */
    private val requestConfigTemplate: RequestConfig by lazy {
        RequestConfig.custom()
            .setConnectionRequestTimeout(
                properties.getInt(
                    CONNECTION_REQUEST_TIMEOUT_MS,
                    DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS
                )
            )
            .setConnectTimeout(properties.getInt(CONNECT_TIMEOUT_MS, DEFAULT_CONNECT_TIMEOUT_MS))
            .setSocketTimeout(timeout)
            .build()
    }

    /**
     * Same connection timeouts as the template above, but with a fixed 100 ms socket timeout for
     * context manager calls.
     */
    private val contextManagerConfigTemplate: RequestConfig by lazy {
        RequestConfig.custom()
            .setConnectionRequestTimeout(
                properties.getInt(
                    CONNECTION_REQUEST_TIMEOUT_MS,
                    DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS
                )
            )
            .setConnectTimeout(properties.getInt(CONNECT_TIMEOUT_MS, DEFAULT_CONNECT_TIMEOUT_MS))
            .setSocketTimeout(CONTEXT_MANAGER_SOCKET_TIMEOUT_MS)
            .build()
    }

    override fun getState(): AppSettingsState {
        return this
    }

    /**
     * Runs when no saved XML exists, so both groups of defaults are applied, including URLs from
     * the properties file.
     */
    override fun noStateLoaded() {
        resetToDefaults()
        resetAdvancedToDefaults()
    }

    /**
     * Copies the deserialized bean into this instance, then restores the config service and
     * unified URLs from the properties when the saved values are empty. The watcher is started
     * from the loaded flag directly, without the project check done in the searchForUpdates
     * setter.
     */
    override fun loadState(state: AppSettingsState) {
        XmlSerializerUtil.copyBean(state, this)

        if (configServiceUrl.isEmpty()) {
            configServiceUrl = properties.getProperty(DEFAULT_CONFIG_SERVICE_URL_PROPERTY).orEmpty()
        }

        if (unifiedUrl.isEmpty()) {
            unifiedUrl = properties.getProperty(DEFAULT_UNIFIED_URL_PROPERTY).orEmpty()
        }

        if (state.searchForUpdates) {
            PluginUpdateWatcher.start()
        }
    }

    fun toFastCallRequestConfig(): RequestConfig {
        return requestConfigTemplate
    }

    fun toContextManagerConfig(): RequestConfig {
        return contextManagerConfigTemplate
    }

    /**
     * Starts from a copy of the shared template, so the cached object is not modified, and sets
     * all three timeouts to testcaseSocketTimeout, for example 90000 ms when timeout is 3000.
     */
    fun toTestcaseRequestConfig(): RequestConfig {
        return RequestConfig.copy(requestConfigTemplate)
            .setConnectionRequestTimeout(testcaseSocketTimeout)
            .setConnectTimeout(testcaseSocketTimeout)
            .setSocketTimeout(testcaseSocketTimeout)
            .build()
    }

    /**
     * An empty argument keeps the current value, so a partial update such as one with an empty
     * chat URL changes only the other fields; each assignment goes through its logging setter.
     */
    fun resetUrls(
        mlUrl: String,
        logsUrl: String,
        authUrl: String,
        authV2Url: String,
        signInUrl: String,
        chatUrl: String,
        chatCommandsUrl: String,
        landingUrl: String,
        gitverseSignInUrl: String,
        testSuiteUrl: String,
        updaterUrl: String
    ) {
        if (mlUrl.isNotEmpty()) {
            this.mlUrl = mlUrl
        }

        if (logsUrl.isNotEmpty()) {
            this.logsUrl = logsUrl
        }

        if (authUrl.isNotEmpty()) {
            this.authUrl = authUrl
        }

        if (authV2Url.isNotEmpty()) {
            this.authV2Url = authV2Url
        }

        if (signInUrl.isNotEmpty()) {
            this.signInUrl = signInUrl
        }

        if (chatUrl.isNotEmpty()) {
            this.chatUrl = chatUrl
        }

        if (chatCommandsUrl.isNotEmpty()) {
            this.chatCommandsUrl = chatCommandsUrl
        }

        if (landingUrl.isNotEmpty()) {
            this.landingUrl = landingUrl
        }

        if (gitverseSignInUrl.isNotEmpty()) {
            this.gitverseSignInUrl = gitverseSignInUrl
        }

        if (testSuiteUrl.isNotEmpty()) {
            this.testSuiteUrl = testSuiteUrl
        }
        if (updaterUrl.isNotEmpty()) {
            this.updaterUrl = updaterUrl
        }
    }

    /**
     * Maps the server's URL bundle onto the local fields: model goes to mlUrl, accountAuth to
     * authV2Url, updaterIdea to updaterUrl, and so on. Empty entries keep their current local
     * values.
     */
    fun resetUrls(urls: SettingsResponse.Urls) {
        logger.info("Resetting urls from unified endpoint: $urls")
        resetUrls(
            mlUrl = urls.model,
            logsUrl = urls.logger,
            authUrl = urls.auth,
            authV2Url = urls.accountAuth,
            signInUrl = urls.accountSignIn,
            chatUrl = urls.chat,
            chatCommandsUrl = urls.chatCommands,
            landingUrl = urls.landing,
            gitverseSignInUrl = urls.accountGitverseSignIn,
            testSuiteUrl = urls.testSuite,
            updaterUrl = urls.updaterIdea
        )
    }

    /**
     * Replaces the whole list; names absent from the new list become disabled.
     */
    fun resetFeatures(features: List<String>) {
        enabledFeatures = features
    }

    /**
     * Exact, case-sensitive match of the feature's name against the last list received.
     */
    fun isFeatureEnabled(feature: Feature.Type): Boolean = isFeatureEnabled(feature.featureName)

    private fun isFeatureEnabled(feature: String): Boolean = enabledFeatures.contains(feature)

    /**
     * Setting searchForUpdates and automaticPluginUpdates to true goes through their setters, so
     * this may start the update watcher.
     */
    fun resetToDefaults() {
        autoCompletions = true
        mode = DEFAULT_MODE
        inlineColorRGB = GraphicsUtils.defaultCompletionColor.rgb
        searchForUpdates = true
        automaticPluginUpdates = true
        showAutoSwitchToDSModelNotification = true
        lookupPriority2 = false
    }

    /**
     * The URL reset skips empty defaults, but the assignments that follow overwrite their fields
     * even with an empty string when a property is missing.
     */
    fun resetAdvancedToDefaults() {
        resetUrls(defaultUrls())
        unifiedUrl = properties.getProperty(DEFAULT_UNIFIED_URL_PROPERTY).orEmpty()
        testSuiteUrl = properties.getProperty(DEFAULT_TESTCASE_URL_PROPERTY).orEmpty()
        codeReviewUrl = properties.getProperty(DEFAULT_CODE_REVIEW_URL_PROPERTY).orEmpty()
        vulnerabilityDetectionUrl = properties.getProperty(DEFAULT_VULNERABILITY_DETECTION_URL_PROPERTY).orEmpty()
        configServiceUrl = properties.getProperty(DEFAULT_CONFIG_SERVICE_URL_PROPERTY).orEmpty()
        // Case-insensitive match: a property value of TRUE or true enables it, while a missing or
        // any other value leaves it false.
        isEnterprise = (properties.getProperty(DEFAULT_ENTERPRISE_PROPERTY)?.lowercase(Locale.getDefault()) ?: "") == "true"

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
        enableVulnerabilityDetection = false
        showInlineChatToolbarOnSelection = false
    }

    /**
     * Records the change with the SETTINGS source.
     */
    private fun logIfChanged(settingName: String, oldValue: Any, newValue: Any): Boolean {
        return logIfChanged(ChangeSettingsEvent.Source.SETTINGS, settingName, oldValue, newValue)
    }

    private fun logIfChanged(
        source: ChangeSettingsEvent.Source,
        settingName: String,
        oldValue: Any,
        newValue: Any,
    ): Boolean {
        // Uses equals, so reassigning an equal value produces no event and the method returns
        // false.
        if (oldValue == newValue) {
            return false
        }

        // getServiceIfCreated does not create the logging service, so changes made before it
        // exists, such as during state loading, are dropped without logging. Values are sent as
        // their toString text under a fresh random UUID.
        ApplicationManager.getApplication().getServiceIfCreated(LoggingService::class.java)
            ?.log(
                ChangeSettingsEvent(
                    UUID.randomUUID(),
                    settingName,
                    source,
                    oldValue.toString(),
                    newValue.toString()
                )
            )

        return true
    }

    companion object {
        val logger = Logger.getInstance(AppSettingsState::class.java)

        const val DEFAULT_TIMEOUT = 3000
        const val DEFAULT_TOKENS = 3000
        const val DEFAULT_RIGHT_TOKENS = 500
        const val DEFAULT_TOKENS_FROM_OPENED_FILES = 5000
        private val DEFAULT_MODE = Mode.INLINE

        private const val CONTEXT_MANAGER_SOCKET_TIMEOUT_MS = 100

        private const val DEFAULT_URL_PROPERTY = "jarvis.model.url"
        private const val DEFAULT_LOGS_URL_PROPERTY = "jarvis.logs.url"
        private const val DEFAULT_AUTH_URL_PROPERTY = "jarvis.auth.url"
        private const val DEFAULT_AUTH_V2_URL_PROPERTY = "jarvis.auth_v2.url"
        private const val DEFAULT_SIGN_IN_URL_PROPERTY = "jarvis.sign_in.url"
        private const val DEFAULT_CHAT_URL_PROPERTY = "jarvis.chat.url"
        private const val DEFAULT_UNIFIED_URL_PROPERTY = "jarvis.plugin.url"
        private const val DEFAULT_TESTCASE_URL_PROPERTY = "jarvis.testcase.url"
        private const val DEFAULT_CODE_REVIEW_URL_PROPERTY = "jarvis.code_review.url"
        private const val DEFAULT_VULNERABILITY_DETECTION_URL_PROPERTY = "jarvis.vulnerability_detection.url"
        private const val DEFAULT_LANDING_URL_PROPERTY = "jarvis.landing.url"
        private const val DEFAULT_CONFIG_SERVICE_URL_PROPERTY = "tellaVan.config_service.url"
        private const val DEFAULT_ENTERPRISE_PROPERTY = "tellaVan.isEnterprise"

        private const val PROPERTIES_FILE_NAME = "jarvis.properties"

        private const val PROFILER_CLASS_NAME_PATTERN = "jarvis.profiler.class-name-pattern"
        private const val PROFILER_POLL_INTERVAL_MS = "jarvis.profiler.poll-interval-ms"
        private const val PROFILER_CPU_USAGE_THRESHOLD = "jarvis.profiler.cpu-usage-threshold"
        private const val PROFILER_SENDING_ENABLED = "jarvis.profiler.sending.enabled"

        private const val DEFAULT_CONNECTION_REQUEST_TIMEOUT_MS = 100
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 500
        private const val CONNECTION_REQUEST_TIMEOUT_MS = "jarvis.connection-request-timeout-ms"
        private const val CONNECT_TIMEOUT_MS = "jarvis.connect-timeout-ms"

        private const val METRICS_COLLECT_DELAY = "jarvis.metrics.collect-delay"
        private const val METRICS_SEND_INTERVAL = "jarvis.metrics.send-interval"

        private const val TEST_GEN_EVENT_DELAY = "jarvis.testgen.delay"

        @JvmStatic
        val instance: AppSettingsState
            get() = ApplicationManager.getApplication()
                .getService(AppSettingsState::class.java)

        /**
         * Loaded once per class loader on first use and then shared by all instances and companion
         * helpers.
         */
        private val properties: Properties by lazy { loadProperties() }

        /**
         * Builds a URL bundle from the properties file; a missing key becomes an empty string,
         * which resetUrls then treats as no change.
         */
        @JvmStatic
        fun defaultUrls(): SettingsResponse.Urls = SettingsResponse.Urls(
            accountAuth = properties.getProperty(DEFAULT_AUTH_V2_URL_PROPERTY).orEmpty(),
            accountSignIn = properties.getProperty(DEFAULT_SIGN_IN_URL_PROPERTY).orEmpty(),
            landing = properties.getProperty(DEFAULT_LANDING_URL_PROPERTY).orEmpty(),
            updaterGc = properties.getProperty(DEFAULT_AUTH_URL_PROPERTY).orEmpty(),
            updaterIdea = properties.getProperty(DEFAULT_LANDING_URL_PROPERTY).orEmpty(),
            logger = properties.getProperty(DEFAULT_LOGS_URL_PROPERTY).orEmpty(),
            model = properties.getProperty(DEFAULT_URL_PROPERTY).orEmpty(),
            chat = properties.getProperty(DEFAULT_CHAT_URL_PROPERTY).orEmpty(),
            configService = properties.getProperty(DEFAULT_CONFIG_SERVICE_URL_PROPERTY).orEmpty()
        )

        /**
         * Unlike the instance templates, it reads the current timeout on every call and uses it
         * for all three phases, so timeout 3000 gives 3000 ms each.
         */
        fun toRequestConfig(): RequestConfig {
            val timeout = instance.timeout
            return RequestConfig.custom()
                .setConnectionRequestTimeout(timeout)
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build()
        }

        /**
         * The profiler and metrics getters read the shared properties through the extension
         * helpers, which take the given or built-in fallback.
         */
        fun getProfilerClassNamePattern(defaultValue: String): Pattern {
            return properties.getPattern(PROFILER_CLASS_NAME_PATTERN, defaultValue)
        }

        fun getProfilerPollInterval(defaultValue: Long): Long {
            return properties.getLong(PROFILER_POLL_INTERVAL_MS, defaultValue)
        }

        fun getProfilerCpuUsageThreshold(defaultValue: Float): Float {
            return properties.getFloat(PROFILER_CPU_USAGE_THRESHOLD, defaultValue)
        }

        fun getProfilerSendingEnabled(): Boolean {
            return properties.getBoolean(PROFILER_SENDING_ENABLED)
        }

        fun getMetricsCollectDelay(): Duration {
            return properties.getDuration(METRICS_COLLECT_DELAY, Duration.ofSeconds(30))
        }

        fun getMetricsSendInterval(): Duration {
            return properties.getDuration(METRICS_SEND_INTERVAL, Duration.ofMinutes(5))
        }

        fun getTestGenEventDelay(): Duration {
            return properties.getDuration(TEST_GEN_EVENT_DELAY, Duration.ofMinutes(7))
        }

        /**
         * True only when the server-side feature and the local flag are both on.
         */
        fun isSemanticSearchEnabled(): Boolean {
            return AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.SEMANTIC_SEARCH) &&
                instance.enableSemanticSearch
        }

        fun isTestsEnabled(): Boolean {
            return Feature.Type.TEST_GENERATION.isEnabled() && instance.enableTestGeneration
        }

        /**
         * Requires the CONTEXT_MANAGER feature and any mode other than OFF.
         */
        fun isContextManagerEnabled(): Boolean {
            return Feature.Type.CONTEXT_MANAGER.isEnabled() && instance.contextManagerMode != ContextManagerMode.OFF
        }

        /**
         * BM25 retrieval depends on the context manager, so both checks above must also pass.
         */
        fun isCompletionRagBM25Enabled(): Boolean {
            return isContextManagerEnabled() && Feature.Type.COMPLETION_RAG_BM5.isEnabled()
        }

        private fun loadProperties(): Properties {
            val props = Properties()
            try {
                val classLoader = AppSettingsState::class.java.classLoader
                // System properties are added after the file is read, so a JVM property with the
                // same key overrides the file: starting with -Djarvis.model.url=X makes
                // defaultUrls return X for the model.
                classLoader.getResourceAsStream(PROPERTIES_FILE_NAME).use { resultStream ->
                    props.load(resultStream)
                    props.putAll(System.getProperties())
                }
            } catch (ex: IOException) {
                Logger.getInstance(AppSettingsState::class.java)
                    .warn("Unable to load properties!", ex)
            }
            return props
        }
    }
}
