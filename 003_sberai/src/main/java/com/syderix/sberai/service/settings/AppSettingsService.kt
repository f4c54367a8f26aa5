/*
 * Keeps the plugin's server-provided settings in one snapshot held in an AtomicReference, stored
 * as JSON in user Preferences and reloaded when the service is built, with defaults if nothing
 * readable is stored. fetchSettings picks an endpoint (the text of a local URL file first, else
 * the stored unified URL) and submits a background fetch through Fetcher that tries the
 * configuration service before the unified endpoint. A successful fetch replaces the snapshot, may
 * copy URLs, token limits and features into AppSettingsState, notifies listeners and then starts
 * the experiment fetch. Feature edits go through the same update-and-save path as fetched data.
 */
package com.syderix.sberai.service.settings

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.rd.util.AtomicReference
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.model.SettingsResponse
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.service.settings.service.ConfigurationSettingsService
import com.syderix.sberai.service.settings.service.ConfigurationType
import com.syderix.sberai.util.Fetcher
import com.syderix.sberai.util.ObjectMapperUtils
import com.syderix.sberai.util.openapi.Notifier
import com.syderix.sberai.util.openapi.PluginUtils
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

/**
 * Manages application/IDE settings for the plugin.
 */
@Service
class AppSettingsService(
    private val requestService: AppSettingsRequestService = AppSettingsRequestService(),
    private val configurationSettingsService: ConfigurationSettingsService = ConfigurationSettingsService(),
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val notifier: Notifier = Notifier(),
) {
    /**
     * Copy-on-write, so the fetch callback can iterate the listeners on a background thread while
     * other threads register new ones.
     */
    private var settingsFetchedListeners: MutableList<(SettingsResponse) -> Unit> = CopyOnWriteArrayList()
    /**
     * If the stored JSON is missing or fails to parse, loadState returns null and these defaults
     * apply, with exactly one default chat model.
     */
    private val cachedState: AtomicReference<SettingsResponse> =
        AtomicReference(
            loadState() ?: SettingsResponse(
                plugins = SettingsResponse.Plugins(),
                urls = SettingsResponse.Urls(),
                chatModels = listOf(SettingsResponse.ChatModel()),
            )
        )
    /**
     * Maps experiment keys to values and is filled only by putAll in fetchExperiments, so keys
     * from an earlier fetch stay until overwritten.
     */
    private val experimentCache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Becomes true only after a fetched response has been applied; addSettingsFetchedListener
     * reads it to decide whether to replay the current snapshot.
     */
    @Volatile
    private var isInitialized: Boolean = false

    /**
     * Kept so that a new fetch can cancel the future of the previous one before replacing it.
     */
    @Volatile
    private var settingsFuture: CompletableFuture<Void>? = null

    @Volatile
    private var experimentFuture: CompletableFuture<Map<String, String>>? = null

    /**
     * The trimmed text of this file overrides the unified URL; the !! throws if the plugin
     * descriptor is absent.
     */
    private fun getUrlPath() = PluginUtils.getTellaVanPluginDescriptor().get()!!.pluginPath + "/parameters/URL"

    fun getEnabledFeatures(): List<String> =
        cachedState.get().plugins.jetbrains.features

    fun addFeature(id: String) {
        // No duplicate check: with features [a], addFeature(a) gives [a, a], and removeFeature(a)
        // then gives [a], because list minus removes only the first match.
        updateState { it.copy(plugins = it.plugins.copy(jetbrains = it.plugins.jetbrains.copy(features = it.plugins.jetbrains.features + listOf(id)))) }
    }

    fun removeFeature(id: String) {
        updateState { it.copy(plugins = it.plugins.copy(jetbrains = it.plugins.jetbrains.copy(features = it.plugins.jetbrains.features - id))) }
    }

    fun isFeatureEnabled(type: Feature.Type): Boolean {
        return cachedState.get().plugins.jetbrains.features.any({ it -> it == type.featureName })
    }

    fun addSettingsFetchedListener(listener: (SettingsResponse) -> Unit) {
        // A late listener gets the current snapshot at once, then is called again on every later
        // fetch.
        if (isInitialized) listener(cachedState.get())
        settingsFetchedListeners.add(listener)
    }

    fun fetchSettings(onFetched: (SettingsResponse) -> Unit = { }) {
        val endpointUrl = getOnPremUrl() ?: AppSettingsState.instance.unifiedUrl
        val configServiceUrl = AppSettingsState.instance.configServiceUrl
        // Outside dev mode fetched values always overwrite local properties; in dev mode the flag
        // already stored in AppSettingsState decides.
        if (!DevModeProvider.isDevMode()) {
            AppSettingsState.instance.apply {
                overrideLocalProperties = true
            }
        }
        startFetching(endpointUrl, configServiceUrl) { fetched ->
            updateState { fetched }
            isInitialized = true
            val state = AppSettingsState.instance
            if (state.overrideLocalProperties) {
                state.unifiedUrl = endpointUrl
                state.configServiceUrl = configServiceUrl
                // URLs come from the snapshot that was just replaced by fetched.
                state.resetUrls(cachedState.get().urls)
                state.maxTokens = fetched.maxContextSize
                state.maxRightTokens = fetched.maxRightContextSize
                state.resetFeatures(fetched.plugins.jetbrains.features)
            }
            // Listeners run on whatever thread completes the fetch future, not on the UI thread.
            settingsFetchedListeners.forEach { it(cachedState.get()) }
            // Experiments are fetched only after the snapshot is replaced, because the list of
            // experiment names is read from it.
            fetchExperiments()
            onFetched(cachedState.get())
            notifier.info("Settings fetched successfully: ${objectMapper.writeValueAsString(cachedState.get())}")
        }
    }

    fun getChatModelSettings(): List<SettingsResponse.ChatModel> {
        val models = cachedState.get().chatModels
        // An empty model list becomes a single CodeChat entry, so callers always get at least one
        // model.
        return models.ifEmpty { listOf(SettingsResponse.ChatModel("CodeChat", "CodeChat")) }
    }

    /**
     * Returns the live concurrent map, so callers see entries added by later experiment fetches.
     */
    fun getExperiments(): Map<String, String> = experimentCache

    private fun updateState(compute: (SettingsResponse) -> SettingsResponse) {
        cachedState.updateAndGet { compute.invoke(it) }
        // Every change, fetched or local, is written to Preferences at once, so the next start
        // picks it up in loadState.
        saveState(cachedState.get())
    }

    private fun loadState(): SettingsResponse? =
        try {
            // A missing key gives null, which Jackson's readValue rejects, so that case also lands
            // in the catch and yields null.
            objectMapper.readValue(
                Preferences.userRoot().node(PREFS_NODE_NAME).get(SETTINGS, null),
                SettingsResponse::class.java
            )
        } catch (ignored: Exception) {
            null
        }

    private fun saveState(state: SettingsResponse) {
        Preferences.userRoot().node(PREFS_NODE_NAME)
            .put(SETTINGS, objectMapper.writeValueAsString(state))
    }

    private fun fetchWithFallback(configServiceUrl: String, unifiedUrl: String): SettingsResponse {
        return try {
            // Requests every ConfigurationType id. Interruption is rethrown so cancellation is not
            // taken as a failure; any other Throwable falls back to the unified endpoint.
            configurationSettingsService.loadConfigurationSettings(configServiceUrl, ConfigurationType.entries.map({ it -> it.id }))
        } catch (e: InterruptedException) {
            throw e
        } catch (ignored: Throwable) {
            requestService.getSettingsResponse(unifiedUrl)
        }
    }

    private fun startFetching(endpoint: String, configServiceUrl: String, onFetched: (SettingsResponse) -> Unit) {
        try {
            settingsFuture?.cancel(false)
            // Failures of the fetch or of onFetched reach exceptionally and become a warning
            // notification.
            settingsFuture = Fetcher.submit({
                fetchWithFallback(configServiceUrl, endpoint)
            }, 5L, TimeUnit.SECONDS).thenAccept {
                onFetched(it)
            }.exceptionally { ex ->
                notifier.warning("Failed to apply fetched settings: " + ex.stackTraceToString())
                null
            }
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt()
            logger.warn("Failed to process fetched settings: interrupted")
        } catch (e: Throwable) {
            notifier.warning("Failed to apply fetched settings: " + e.stackTraceToString())
        }
    }

    private fun fetchExperiments(configServiceUrl: String = AppSettingsState.instance.configServiceUrl) {
        experimentFuture?.cancel(false)
        experimentFuture = null
        // With no experiment names the cache is left unchanged and no request is made.
        if (cachedState.get().experiments.isNotEmpty()) {
            val future: CompletableFuture<Map<String, String>> = Fetcher.submit({
                configurationSettingsService.loadExperimentSettings(configServiceUrl, cachedState.get().experiments)
            }, 5L, TimeUnit.SECONDS)
            experimentFuture = future
            future.thenAccept { res ->
                experimentCache.putAll(res)
            }.exceptionally { ex ->
                notifier.warning("Failed to apply fetched experiments: " + ex.stackTraceToString())
                null
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read; trimming removes a trailing
     * newline.
     */
    private fun getOnPremUrl(): String? {
        val onPremUrlPath = getUrlPath()
        val result = VirtualFileManager.getInstance().findFileByUrl("file://$onPremUrlPath")
        return try {
            VfsUtilCore.loadText(result ?: return null).trim()
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val PREFS_NODE_NAME = "giga_code"
        private const val SETTINGS = "app_settings"
        private val logger = Logger.getInstance(AppSettingsService::class.java)

        fun getInstance(): AppSettingsService = ApplicationManager.getApplication()
            .getService(AppSettingsService::class.java)
    }
}
