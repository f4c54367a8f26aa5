/*
 * Holds the application-wide auth state, passing each event through AuthStateMachine under a lock
 * and publishing each change to AuthStateListener subscribers, telemetry and a single-threaded
 * notification executor. A timeout, started at construction and on each environment change, turns
 * a stuck Checking into Unknown. A generation counter discards timeouts that have been superseded.
 * While any registered panel is visible, a fixed-delay poll either fetches settings or rechecks
 * activation. Sign-in callbacks refocus the IDE and then fetch settings or recheck. For isBank
 * distributions, the sign-in URL gains a loopback redirect_url once that URL has been prepared
 * asynchronously.
 */
package com.syderix.sberai.service.auth

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.lifecycle.plugin.PluginActivation
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.SettingsFetchState
import com.syderix.sberai.util.openapi.BuiltInServerUrls
import com.syderix.sberai.util.openapi.PluginUtils
import org.apache.http.client.utils.URIBuilder
import org.jetbrains.ide.RestService
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@Service
class AuthStateService : Disposable {
    /**
     * Written only under synchronized(this) in onEvent; it is volatile so readers without the
     * lock, such as poll, recheck, signInUrl and the notification task, see the latest value.
     */
    @Volatile
    var state: AuthState = AuthState.Checking
        private set

    /**
     * Weak keys let a garbage-collected panel drop out even without setPanelVisible(false); the
     * set is guarded by this.
     */
    private val visiblePanels: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())
    private var pollFuture: ScheduledFuture<*>? = null
    private var checkTimeoutFuture: ScheduledFuture<*>? = null
    /**
     * Each scheduleCheckTimeout increments this, and onEvent drops a timeout event that carries an
     * older value.
     */
    private var checkGeneration = 0
    @Volatile
    private var callbackUrlFuture: CompletableFuture<String?>? = null
    /**
     * Keeps recheck from overlapping across poll, callbacks and checkAuth; a call that overlaps
     * just returns.
     */
    private val recheckRunning = AtomicBoolean()
    private val publishLock = Any()
    /**
     * One thread, so notification tasks run in submission order, and each reads the state at the
     * time it runs.
     */
    private val notificationExecutor: ExecutorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor("TellaVan Auth Notification", 1)

    init {
        // The initial state is Checking, so its timeout starts right away.
        scheduleCheckTimeout()
    }

    fun onEvent(event: AuthEvent) {
        onEvent(event, generation = null)
    }

    private fun onEvent(event: AuthEvent, generation: Int?) {
        // The state is read and replaced under the lock, but listeners, telemetry and
        // notifications run after it is released. Listeners are published under a separate
        // lock so they see changes in the order they were stored.
        val after = synchronized(publishLock) {
            val (before, after) = synchronized(this) {
                // Events from an outdated check timeout are ignored
                if (generation != null && generation != checkGeneration) return
                val before = state
                // Null means no transition, so onEvent returns without publishing, preparing a
                // callback or updating notifications.
                val after = AuthStateMachine.next(before, event) ?: return
                state = after
                before to after
            }
            logger.info("Auth state changed: $before -> $after")
            AuthTelemetry.logTransition(before, after, event)
            ApplicationManager.getApplication().messageBus
                .syncPublisher(AuthStateListener.TOPIC)
                .stateChanged(after)
            after
        }
        // Preparing the callback here makes it likely to be ready when the sign-in URL is
        // requested; repeated calls reuse the same future.
        if (after is AuthState.Unauthorized && TellaVanProperties.getDistribution().isBank) {
            prepareCallbackUrl()
        }
        updateNotification()
    }

    fun signInUrl(): String? = (state as? AuthState.Unauthorized)?.decoratedSignInUrl()

    private fun AuthState.Unauthorized.decoratedSignInUrl(): String {
        val url = signInUrl
        if (!TellaVanProperties.getDistribution().isBank) return url
        // getNow(null) doesn't wait, so if the callback is not ready, failed or was never
        // prepared, the plain URL is returned.
        val callback = callbackUrlFuture?.getNow(null) ?: return url
        // If URIBuilder rejects the sign-in URL, the undecorated URL is used.
        return runCatching {
            URIBuilder(url).addParameter("redirect_url", callback).build().toString()
        }.getOrDefault(url)
    }

    fun recheckEnvironment(onFetched: (Configuration) -> Unit = {}) {
        // The timeout restarts and the state moves to Checking before the settings fetch starts.
        onEnvironmentChanged()
        AppSettingsService.getInstance().fetchSettingsAsync(onFetched = onFetched)
    }

    private fun onEnvironmentChanged() {
        notificationExecutor.execute {
            service<PluginActivation>().expireNotification()
        }
        scheduleCheckTimeout()
        onEvent(AuthEvent.EnvironmentChanged)
    }

    fun onAuthCallback() {
        focusIde()
        ApplicationManager.getApplication().executeOnPooledThread {
            // Without a successful settings fetch, a fetch is attempted instead of an activation
            // recheck.
            if (AppSettingsService.getInstance().fetchState != SettingsFetchState.SUCCESS) {
                AppSettingsService.getInstance().fetchSettingsAsync()
            } else {
                recheck()
            }
        }
    }

    fun onAuthCallbackFailed(errorCode: String?, errorMessage: String?) {
        AuthTelemetry.callbackFailed(errorCode, errorMessage)
        focusIde()
        ApplicationManager.getApplication().messageBus
            .syncPublisher(AuthCallbackErrorListener.TOPIC)
            .signInFailed()
    }

    private fun focusIde() {
        ApplicationManager.getApplication().invokeLater {
            val project = RestService.getLastFocusedOrOpenedProject() ?: return@invokeLater
            ProjectUtil.focusProjectWindow(project, true)
        }
    }

    fun checkAuth(project: Project) {
        ApplicationManager.getApplication().executeOnPooledThread {
            if (TellaVanProperties.isEnterprise()) {
                service<PluginActivation>().check(project)
            } else {
                // afterSettingsFetch makes recheck run even when Authorized and keeps it from
                // starting another fetch.
                recheck(afterSettingsFetch = true)
            }
        }
    }

    fun setPanelVisible(panel: Any, visible: Boolean) {
        synchronized(this) {
            // Adding a panel already present or removing one that is absent leaves the set
            // unchanged; polling follows whether the set is empty.
            if (visible) visiblePanels.add(panel) else visiblePanels.remove(panel)
            if (visiblePanels.isNotEmpty()) {
                startPolling()
            } else {
                stopPolling()
            }
        }
    }

    override fun dispose() {
        synchronized(this) {
            // cancel(false) lets a timeout task that is already running finish.
            checkTimeoutFuture?.cancel(false)
            checkTimeoutFuture = null
        }
        stopPolling()
    }

    private fun prepareCallbackUrl(): CompletableFuture<String?> {
        val future = CompletableFuture<String?>()
        synchronized(this) {
            // A later caller gets the existing future, and the newly created one is left unused.
            callbackUrlFuture?.let { return it }
            callbackUrlFuture = future
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            // A failure yields null, so decoratedSignInUrl leaves the URL as is.
            val callback = runCatching { BuiltInServerUrls.loopbackUrl("tellaVanAuthCallback").toString() }
                .onFailure { logger.warn("Failed to prepare sign-in callback url, redirect_url won't be appended", it) }
                .getOrNull()
            future.complete(callback)
        }
        return future
    }

    private fun scheduleCheckTimeout() {
        synchronized(this) {
            checkTimeoutFuture?.cancel(false)
            // Cancelling cannot stop a timeout that is already running, so the new generation is
            // what invalidates it.
            val generation = ++checkGeneration
            checkTimeoutFuture = AppExecutorUtil.getAppScheduledExecutorService().schedule({
                onEvent(AuthEvent.CheckTimeout, generation)
            }, CHECKING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
    }

    private fun startPolling() {
        synchronized(this) {
            // A new poll is scheduled only if none exists or the previous one has finished, for
            // example after an exception ended the fixed-delay task.
            if (pollFuture == null || pollFuture?.isDone == true) {
                pollFuture = AppExecutorUtil.getAppScheduledExecutorService()
                    .scheduleWithFixedDelay(
                        { poll() },
                        POLL_DELAY_SECONDS,
                        POLL_DELAY_SECONDS,
                        TimeUnit.SECONDS
                    )
            }
        }
    }

    private fun poll() {
        if (PluginUtils.isPluginReplaced) return
        when (signInPollAction(state, AppSettingsService.getInstance().fetchState)) {
            SignInPollAction.FETCH_SETTINGS -> AppSettingsService.getInstance().fetchSettingsAsync()
            SignInPollAction.RECHECK_AUTH -> recheck()
            SignInPollAction.SKIP -> Unit
        }
    }

    private fun stopPolling() {
        synchronized(this) {
            pollFuture?.cancel(false)
            pollFuture = null
        }
    }

    private fun recheck(afterSettingsFetch: Boolean = false) {
        // Polling and callback rechecks are skipped once Authorized.
        if (state == AuthState.Authorized && !afterSettingsFetch) return
        if (!recheckRunning.compareAndSet(false, true)) return
        try {
            // An exception from isPluginActivated counts as not activated.
            val activated = runCatching {
                service<PluginActivation>().isPluginActivated()
            }
                .onFailure { logger.warn("Auth state re-check failed", it) }
                .getOrDefault(false)
            if (activated && !afterSettingsFetch) {
                AppSettingsService.getInstance().fetchSettingsAsync()
            }
        } finally {
            // Clearing the flag in finally means a throwing fetchSettingsAsync cannot block later
            // rechecks.
            recheckRunning.set(false)
        }
    }

    private fun updateNotification() {
        notificationExecutor.execute {
            val currentState = state
            if (currentState is AuthState.Unauthorized) {
                // For non-isBank distributions, the sign-in notification is reset only while no
                // panel is visible. The project falls back to the first open project that is not
                // disposed, and the task gives up if there is none.
                if (!TellaVanProperties.getDistribution().isBank && !anyPanelVisible()) {
                    val project = PluginUtils.project
                        ?: ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed }
                        ?: return@execute
                    service<PluginActivation>()
                        .reset(project, currentState.decoratedSignInUrl(), false)
                }
            } else if (currentState is AuthState.Authorized) {
                // Authorized clears the sign-in notification, and other states leave it untouched.
                service<PluginActivation>().expireNotification()
            }
        }
    }

    private fun anyPanelVisible(): Boolean = synchronized(this) { visiblePanels.isNotEmpty() }

    companion object {
        private val logger = Logger.getInstance(AuthStateService::class.java)
        /**
         * How long the state may stay Checking before it becomes Unknown.
         */
        private const val CHECKING_TIMEOUT_SECONDS = 15L
        /**
         * Used both as the initial delay and as the gap between polls.
         */
        private const val POLL_DELAY_SECONDS = 5L
    }
}
