/*
 * Holds the plugin's application-wide configuration in one atomic reference and refreshes it from
 * a remote client on a pooled thread. fetchSettingsAsync marks the fetch as in flight, tells open
 * projects, and gives startFetching a success callback. That callback stores the new
 * configuration, updates URLs and token limits, then calls registered listeners, project topics
 * and the caller. Every write to the cache goes through updateState's compare-and-set loop, which
 * can merge in dev-mode features. A generation counter lets only the latest fetch apply its result
 * or report a failure, and dispose stops pending work.
 */
package com.syderix.sberai.service.settings

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.DisposableWrapperList
import com.jetbrains.rd.util.AtomicReference
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.config.model.Configuration.Model
import com.syderix.sberai.client.config.model.Configuration.ModelOwner
import com.syderix.sberai.client.config.model.Configuration.Notification
import com.syderix.sberai.client.config.model.maxTokens
import com.syderix.sberai.client.config.model.isValid
import com.syderix.sberai.client.config.model.toUrls
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.service.notification.EventNotifier
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.annotations.TestOnly

/**
 * Both constructor parameters have defaults, so Kotlin also emits a no-argument constructor, while
 * tests can pass their own mapper and notifier.
 */
@Service
class AppSettingsService(
    private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance(),
    private val notifier: EventNotifier = EventNotifier()
) : Disposable {

    companion object {
        private val LOG = logger<AppSettingsService>()

        /**
         * Calls PluginUtils.checkPluginCurrent with this service's name before looking up the
         * application-level instance.
         */
        fun getInstance(): AppSettingsService {
            PluginUtils.checkPluginCurrent("AppSettingsService")
            return ApplicationManager.getApplication().getService(AppSettingsService::class.java)
        }
    }

    /**
     * Written by dispose and read inside the background fetch task, so it is volatile for the
     * worker thread to see the change.
     */
    @Volatile
    private var disposed = false

    /**
     * Each listener is registered with a Disposable, and DisposableWrapperList drops the entry
     * when that Disposable is disposed.
     */
    private var listeners = DisposableWrapperList<(Configuration) -> Unit>()

    /**
     * Starts as Configuration.EMPTY; getters read one snapshot of the reference, so they see whole
     * configurations, never a half-applied one.
     */
    private val cachedState by lazy { AtomicReference<Configuration>(Configuration.EMPTY) }

    /**
     * The latest fetch task: addSettingsFetchedListener checks whether it is done, and
     * startFetching and dispose cancel it.
     */
    @Volatile
    private var future: CompletableFuture<Void?>? = null

    /**
     * Each fetch captures an incremented number. If fetch 1 captures 1 and fetch 2 raises the
     * counter to 2, fetch 1 finds 1 != 2 and drops both its result and its errors.
     */
    private val fetchGeneration = AtomicInteger(0)

    val configuration: Configuration
        get() = cachedState.get()

    val enabledFeatures: Set<String>
        get() = cachedState.get().features

    val notifications: List<Notification>
        get() = cachedState.get().notifications

    val experiments: Map<String, String>
        get() = cachedState.get().experiments

    /**
     * Список моделей чата; если их нет, возвращается модель CodeChat по умолчанию
     */
    val chatModelSettings: List<Model>
        get() = configuration.chat.models.ifEmpty { listOf(Model("CodeChat", "CodeChat")) }

    /** True, если текущая конфигурация указывает, что плагин должен быть заблокирован */
    val isBlocked: Boolean
        get() = Configuration.PluginState.BLOCKED == configuration.pluginState

    /**
     * Set to IN_FLIGHT when a fetch starts, SUCCESS in the success callback on the pool thread,
     * and FAILED in onFetchFailed.
     */
    @Volatile
    var fetchState: SettingsFetchState = SettingsFetchState.IDLE
        private set

    fun addFeature(id: String) {
        updateState {
            it.copy(features = it.features + setOf(id))
        }
        ProjectManager.getInstance().openProjects.forEach {
            it.messageBus.syncPublisher(FeatureListener.TOPIC).update()
        }
    }

    /**
     * preserveFeatures is false because, in dev mode with the override flag off, the old feature
     * set would be merged back and restore the removed id; an id supplied by the dev-mode provider
     * is still re-added by addDevModeFeatures.
     */
    fun removeFeature(id: String) {
        updateState(preserveFeatures = false) {
            it.copy(features = it.features - setOf(id))
        }
        ProjectManager.getInstance().openProjects.forEach {
            it.messageBus.syncPublisher(FeatureListener.TOPIC).update()
        }
    }

    /**
     * Проверяет, включена ли фича feature.
     */
    fun isFeatureEnabled(feature: Feature): Boolean = enabledFeatures.contains(feature.featureName)


    /**
     * Добавляет обработчик загрузки настроек.
     *
     * @param invokeIfAlreadyFetched Определяет как вызывать обработчик, если настройки уже загружены:
     *                              true - обработчик вызывается немедленно
     *                              false - обработчик вызывается в следующей загрузке настроек
     * @param disposable Используется для отписки от обработчика
     * @param listener Функция обратного вызова
     */
    fun addSettingsFetchedListener(
        invokeIfAlreadyFetched: Boolean = true,
        disposable: Disposable,
        listener: (Configuration) -> Unit
    ) {
        listeners.add(listener, disposable)
        val f = future
        // The listener is called right away only when a valid configuration is cached and no fetch
        // is pending, or the pending one has already applied its result (its listeners may have
        // been called before this one was added). Otherwise the next completed fetch calls it.
        if (invokeIfAlreadyFetched && cachedState.get().isValid() &&
            (f == null || f.isDone || fetchState == SettingsFetchState.SUCCESS)) {
            // Reads the cache again, so it may get a newer configuration than the one checked for
            // validity above.
            listener(cachedState.get())
        }
    }

    /**
     * Загружает настройки в фоновом потоке
     *
     * @param onFailed Обработчик ошибки загрузки настроек
     * @param onFetched Обработчик полной загрузки настроек
     */
    fun fetchSettingsAsync(onFailed: (() -> Unit) = {}, onFetched: (Configuration) -> Unit = {}) {
        // Outside dev mode the flag is set before fetching, so updateState does not merge old
        // features back and the fetched set replaces them.
        if (!DevModeProvider.isDevMode()) {
            AppSettingsState.getInstance().overrideLocalProperties = true
        }
        fetchState = SettingsFetchState.IN_FLIGHT
        ProjectManager.getInstance().openProjects.forEach { project ->
            project.messageBus.syncPublisher(SettingsListener.TOPIC)
                .requested()
        }
        // This callback runs on the application executor thread, so listeners, topic publishers
        // and onFetched are all called from that background thread.
        startFetching(onFailed = onFailed,
            onFetched = {
                updateState { _ -> it }
                LOG.info("Updating urls...")
                AppUrls.urls = it.toUrls()
                AppSettingsState.getInstance().apply {
                    maxTokens = it.maxTokens
                    // Reads AppSettingsState's own maxTokens, just set from the configuration, so
                    // both limits end equal, e.g. 4000 and 4000.
                    maxRightTokens = maxTokens
                }
                fetchState = SettingsFetchState.SUCCESS
                cachedState.get().let { config ->
                    listeners.forEach { it(config) }
                    ProjectManager.getInstance().openProjects.forEach { p ->
                        p.messageBus.syncPublisher(FeatureListener.TOPIC)
                            .update()
                        p.messageBus.syncPublisher(SettingsListener.TOPIC)
                            .update()
                    }
                    onFetched(config)
                    notifier.info("Settings fetched successfully: ${objectMapper.writeValueAsString(config)}")
                }
            }
        )
    }

    @TestOnly
    fun setConfigurationForTests(configuration: Configuration) {
        updateState { _ -> configuration }
    }

    /**
     * False for an empty model list; the CodeChat fallback of chatModelSettings is not consulted
     * here.
     */
    fun hasCloudModels(): Boolean {
        return configuration.chat.models.any { it.owner == ModelOwner.CLOUD }
    }

    /**
     * Returns the receiver unchanged outside dev mode or when additionalFutures is empty;
     * otherwise it returns a copy with those ids added to the features.
     */
    private fun Configuration.addDevModeFeatures(): Configuration {
        var updatedConfig = this
        if (DevModeProvider.isDevMode()) {
            service<DevModeProvider>().apply {
                val additionalFeatures = additionalFutures()
                if (additionalFeatures.isNotEmpty()) {
                    updatedConfig = updatedConfig.copy(features = updatedConfig.features + additionalFeatures)
                }
            }
        }
        return updatedConfig
    }

    private fun updateState(
        preserveFeatures: Boolean = true,
        compute: (Configuration) -> Configuration
    ) {
        val devModeProvider = service<DevModeProvider>()
        // Optimistic loop: if another thread replaced the reference since the snapshot,
        // compareAndSet fails and compute runs again on the new value, so compute may run more
        // than once.
        do {
            val originalConfig = cachedState.get()
            val nextState = compute(originalConfig)
            // Example: old features {a, b}, compute returns {c}; with preservation, dev mode
            // enabled and the override flag off, the result is {a, b, c}, otherwise {c}.
            val configWithDevMode = if (preserveFeatures && devModeProvider.isDevModeEnabled() && !AppSettingsState.getInstance().overrideLocalProperties) {
                // Сохраняем фичи, чтобы включать тоглы в настройках плагина, в обоих режимах
                nextState.copy(features = nextState.features + originalConfig.features)
            } else {
                nextState
            }
            val secondCall = configWithDevMode.addDevModeFeatures()
        } while (!cachedState.compareAndSet(originalConfig, secondCall))
    }

    private fun startFetching(
        onFailed: (() -> Unit),
        onFetched: (Configuration) -> Unit
    ) {
        try {
            // Captured before the previous task is cancelled, so that task's later checks see a
            // newer number.
            val currentFetch = fetchGeneration.incrementAndGet()
            // cancel(false) does not interrupt a running task, which may still finish its fetch;
            // the generation checks keep it from applying anything.
            future?.cancel(false)
            TellaVanClientService.reload()
            val client = TellaVanClientService.client
            future = CompletableFuture.runAsync({
                // Checked before the network call and again after it, since disposal or plugin
                // replacement can happen while fetching.
                if (disposed || PluginUtils.isPluginReplaced) {
                    return@runAsync
                }
                val fetched = client.configuration().fetch()
                // With AGENT_AUTO_MODEL enabled, a synthetic AUTO model is put first: fetched
                // agent models [A, B] become [AUTO, A, B].
                val configuration = if (fetched.features.contains(Feature.AGENT_AUTO_MODEL.featureName)) {
                    val autoModels = Model(
                        id = "AUTO",
                        owner = ModelOwner.TELLAVAN,
                        name = TellaVanBundle.message("giga.code.agent.models.auto.display_name")
                    ).let {
                        buildList {
                            add(it)
                            addAll(fetched.agent.models)
                        }
                    }
                    val newAgent = fetched.agent.copy(models = autoModels)
                    fetched.copy(agent = newAgent)
                } else {
                    fetched
                }

                if (currentFetch != fetchGeneration.get()) {
                    return@runAsync
                }
                if (disposed || PluginUtils.isPluginReplaced) {
                   return@runAsync
                }
                onFetched(configuration)
            }, AppExecutorUtil.getAppExecutorService()).apply {
                // Exceptions thrown by onFetched land here as well, since it runs inside the task;
                // the root cause is taken because CompletableFuture wraps failures, and the future
                // returned by exceptionally is not stored.
                exceptionally { ex ->
                    val cause = ExceptionUtil.getRootCause(ex)
                    if (currentFetch != fetchGeneration.get()) {
                        return@exceptionally null
                    }

                    // Cancellation from a newer fetch or from dispose is not reported as a
                    // failure.
                    if (cause !is CancellationException && !disposed) {
                        if (PluginUtils.isPluginReplaced) {
                            return@exceptionally null
                        }
                        onFetchFailed("Failed to fetch settings: $cause", onFailed)
                    }
                    null
                }
            }
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag; these catches cover only the synchronous part (client
            // reload, lookup and scheduling), not the task body.
            Thread.currentThread().interrupt()
            onFetchFailed("Failed to process fetched settings: interrupted", onFailed)
        } catch (e: Throwable) {
            val message = "Failed to apply fetched settings: $e"
            onFetchFailed(message, onFailed)
        }
    }

    override fun dispose() {
        // After this, a running task returns at its next disposal check and its errors are not
        // reported.
        disposed = true
        future?.cancel(false)
    }

    /**
     * Can run on the caller's thread (synchronous failures) or on the pool thread (task failures);
     * the caller's onFailed runs last, after projects are told.
     */
    private fun onFetchFailed(message: String, onFailed: (() -> Unit)) {
        fetchState = SettingsFetchState.FAILED
        notifier.warning(message)
        ProjectManager.getInstance().openProjects.forEach { project ->
            project.messageBus.syncPublisher(SettingsListener.TOPIC).failed()
        }
        onFailed()
    }
}
