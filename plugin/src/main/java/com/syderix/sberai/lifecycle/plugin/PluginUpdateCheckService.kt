package com.syderix.sberai.lifecycle.plugin

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.openapi.updateSettings.impl.UpdateChecker
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.config.model.isValid
import com.syderix.sberai.service.notification.update.PluginUpdateAvailableNotification
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.util.RuntimeUtils
import com.syderix.sberai.util.openapi.PluginUtils
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.optionals.getOrNull

/**
 * Watches for new plugin versions and surfaces them through
 * [PluginUpdateAvailableNotification].
 *
 * The check runs on a short tick, but hits the repository only once [DAY_INTERVAL] has
 * passed since the last check or the [MORNING_HOUR] mark has been crossed, and never more
 * often than once every [MIN_INTERVAL]. The last check timestamp is stored between runs,
 * so the schedule survives the IDE restarts.
 *
 * Notified versions are recorded in [NOTIFIED_VERSION_KEY], so each one is announced once.
 *
 * When the backend announces updates itself (the [UPDATE_TEMPLATE_TYPE] template is
 * enabled), our own notification is skipped.
 */
@Service
class PluginUpdateCheckService : Disposable {

    companion object {
        /** Template type of the notifications that the backend sends about updates. */
        const val UPDATE_TEMPLATE_TYPE = "update"

        private const val LAST_CHECK_KEY = "tellavan.plugin.update.last.check"
        private const val NOTIFIED_VERSION_KEY = "tellavan.plugin.update.notified.version"

        /**
         * Local hour in the system time zone; once it has passed, a check counts as due even
         * inside DAY_INTERVAL.
         */
        private const val MORNING_HOUR = 9

        private val TICK: Duration = Duration.ofMinutes(15)
        private val MIN_INTERVAL: Duration = Duration.ofMinutes(1)
        private val DAY_INTERVAL: Duration = Duration.ofHours(4)

        /**
         * How long to wait for the backend configuration after a fresh launch, before
         * giving up and using our own notification.
         */
        private val BACKEND_GRACE: Duration = Duration.ofMinutes(5)

        private val logger = Logger.getInstance(PluginUpdateCheckService::class.java)
    }

    private val lock = ReentrantLock()

    /** Whether the periodic tick has been scheduled. */
    private val started = AtomicBoolean(false)

    /**
     * Result of the last successful check, returned when a check is not due or fails, so callers
     * see the previous outcome rather than null.
     */
    private val available = AtomicReference<PluginDownloader?>(null)

    /** When this session started; used to decide if we're in the fresh-launch window. */
    private val startedAt = System.currentTimeMillis()

    @Volatile
    private var scheduled: ScheduledFuture<*>? = null

    /** The repository that was last checked; used to re-check when the updater url changes. */
    @Volatile
    private var checkedRepository: String? = null

    private val properties get() = PropertiesComponent.getInstance()

    /**
     * Zero means no check has ever been stored; the value is kept as a string property.
     */
    private var lastCheckedAt: Long
        get() = properties.getLong(LAST_CHECK_KEY, 0L)
        set(value) = properties.setValue(LAST_CHECK_KEY, value.toString())

    /** Schedules the periodic check on the first call; later calls run a single check right away. Does nothing when checks are not allowed. */
    fun start() {
        if (!isCheckAllowed()) return

        // CAS avoids starting the tick of a scheduler twice; later calls only trigger one check.
        if (started.compareAndSet(false, true)) {
            // Initial delay 0 runs the first check at once; a fixed delay counts from the end of
            // the previous run, so slow checks never overlap.
            scheduled = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                ::checkOnSchedule, 0, TICK.toMinutes(), TimeUnit.MINUTES,
            )
        } else {
            AppExecutorUtil.getAppExecutorService().execute(::checkOnSchedule)
        }
    }

    /** Checks for an update right away, bypassing the daily schedule (but not [MIN_INTERVAL]). */
    fun checkNow(): PluginDownloader? = check(force = true)

    /** Marks a version as already shown to the user. */
    fun markNotified(version: String) {
        properties.setValue(NOTIFIED_VERSION_KEY, version)
    }

    override fun dispose() {
        // Passing false lets a check that is already running finish instead of interrupting it.
        scheduled?.cancel(false)
    }

    private fun checkOnSchedule() {
        if (PluginUtils.isPluginReplaced) return
        // An exception escaping a scheduleWithFixedDelay task would stop all later runs, so
        // failures are only logged here.
        runCatching {
            val downloader = check(force = false)
            if (downloader != null) notifyIfNeeded(downloader)
        }.onFailure { logger.warn("Scheduled plugin update check failed", it) }
    }

    private fun check(force: Boolean): PluginDownloader? {
        if (!isCheckAllowed()) return null

        val descriptor = PluginUtils.tellaVanPluginDescriptor.getOrNull() ?: return null

        val repository = AppUrls.urls.updater

        lock.withLock {
            // Inside MIN_INTERVAL even checkNow() gets the cached downloader.
            if (!isDue(force, repository)) return available.get()

            val update = try {
                findUpdate(descriptor)
            } catch (e: ProcessCanceledException) {
                // Cancellation must propagate; other failures keep the old timestamp, so the next
                // tick retries.
                throw e
            } catch (e: Exception) {
                logger.warn("Failed to check for the plugin update", e)
                return available.get()
            }

            // Stored on success, including "no update", which restarts the interval.
            lastCheckedAt = System.currentTimeMillis()
            checkedRepository = repository
            // A null result clears a previously found update.
            available.set(update)

            val summary = update?.let { "update to ${it.pluginVersion} found" } ?: "no update"
            logger.info("Plugin update check done, $summary")
            return update
        }
    }

    private fun findUpdate(descriptor: IdeaPluginDescriptor): PluginDownloader? {
        val pluginId = descriptor.pluginId

        val updateable = mutableMapOf(pluginId to descriptor)
        val results = UpdateChecker.getInternalPluginUpdates(null, null, updateable)

        // A failing host is only logged; updates from the other hosts are still used.
        results.errors.forEach { (host, e) ->
            logger.info("Failed to load plugins from ${host ?: "default repository"}: ${e.message}")
        }

        // Only an enabled entry with this plugin's id counts.
        return results.pluginUpdates.allEnabled.firstOrNull { it.id == pluginId }
    }

    private fun notifyIfNeeded(update: PluginDownloader) {
        // Without a version there is nothing to deduplicate by, so no notification.
        val version = update.pluginVersion ?: return

        lock.withLock {
            // already shown this particular version
            if (properties.getValue(NOTIFIED_VERSION_KEY) == version) return

            // The version is not marked here, so once the grace period ends a later tick can still
            // show our own notification.
            if (isBackendAnnouncing()) {
                logger.info("Update to $version is left for the backend to announce")
                return
            }

            // Marked before showing; with the lock held, a concurrent caller sees the mark and
            // stays silent.
            markNotified(version)
            PluginUpdateAvailableNotification(update).notify(null)
        }
    }

    /**
     * Tells whether the backend itself announces plugin updates, in which case our own notification
     * should stay silent.
     *
     * That is the case when the [UPDATE_TEMPLATE_TYPE] template is enabled. While the configuration
     * is not loaded yet, we defer to the backend, but only within [BACKEND_GRACE] of the session start.
     */
    private fun isBackendAnnouncing(): Boolean {
        val configuration = AppSettingsService.getInstance().configuration

        return if (configuration.notifications.any { it.templateType == UPDATE_TEMPLATE_TYPE }) {
            true
        } else if (configuration.isValid()) {
            // Loaded and the update template is off -> the backend defers to our notification.
            false
        } else {
            // Not loaded yet; within grace we defer to the backend, after that we show our own.
            (System.currentTimeMillis() - startedAt) < BACKEND_GRACE.toMillis()
        }
    }

    /** Whether update checks may run: not in tests, headless, command-line or sandbox runs, plugin checks enabled and the plugin not excluded from updates. */
    private fun isCheckAllowed(): Boolean {
        val app = ApplicationManager.getApplication()
        if (app.isUnitTestMode || app.isHeadlessEnvironment || app.isCommandLine) return false
        if (RuntimeUtils.isRunInSandbox()) return false

        return UpdateSettings.getInstance().pluginsCheckNeeded
                && !UpdateChecker.disabledToUpdate.contains(PluginId.getId("com.syderix.sberai.jarvis"))
    }

    private fun isDue(force: Boolean, repository: String): Boolean {
        // the updater url changed -> the last check is for the other endpoint
        if (checkedRepository != null && checkedRepository != repository) return true

        val last = lastCheckedAt
        if (last <= 0) return true

        val now = System.currentTimeMillis()
        // MIN_INTERVAL applies to forced checks too.
        if (now - last < MIN_INTERVAL.toMillis()) return false
        if (!force && now - last < DAY_INTERVAL.toMillis()) {
            // Example: last check 07:30, now 09:10 is under 4h but crosses today's 09:00, so due;
            // last 22:00 yesterday, now 01:00 is not, as today's 09:00 is still ahead.
            val morning = LocalDate.now()
                .atTime(MORNING_HOUR, 0)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
            return last < morning && now >= morning
        }
        return true
    }
}
