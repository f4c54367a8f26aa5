/*
 * Runs one-time plugin startup from the first project-open startup activity and tears it down when
 * the application closes. runActivity calls initialize, which checks the shared initialized flag.
 * Only the first call across all instances, and never in unit-test mode, does the startup work.
 * That work shows an activation notification if the plugin is not yet activated, subscribes this
 * instance to application lifecycle events, registers a plugin state listener, starts the
 * profiler, initializes the context manager and starts certificate loading. Because the
 * subscription is made inside initialize, appClosing runs on the instance that did this work.
 * There it disposes the root Disposable and cancels the profiler task.
 */
package com.syderix.sberai

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.lifecycle.TellaVanPluginStateListener
import com.syderix.sberai.lifecycle.plugin.PluginActivatedListener
import com.syderix.sberai.profiler.Profiler
import com.syderix.sberai.profiler.ProfilerConfig
import com.syderix.sberai.service.context.ContextManagerService
import com.syderix.sberai.service.notification.update.ActivateEnterprisePluginNotification
import com.syderix.sberai.service.notification.update.ActivatePluginNotification
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.CertificateLoaderService
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.provider.BrowserProvider

import java.lang.management.ManagementFactory
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Predicate
import java.util.function.Supplier

class Initializer : StartupActivity, AppLifecycleListener {
    private val logger = logger<Initializer>()

    /** корневой Disposable плагина, освобождается при закрытии приложения */
    private var disposable: Disposable? = Disposer.newDisposable("TellaVan Plugin Root")
    /**
     * Handle of the pooled profiler task; null while no profiler runs, which startProfiler checks
     * so it never submits a second task.
     */
    private var profilerFuture: Future<*>? = null

    override fun runActivity(project: Project) = initialize()

    /**
     * Nulling the field after disposal means a repeated appClosing does not dispose the root
     * twice.
     */
    override fun appClosing() {
        disposable?.let { Disposer.dispose(it) }
        disposable = null
        stopProfiler()
    }

    private fun initialize() {
        // getAndSet flips the flag even in unit-test mode, so tests skip all startup work and
        // later calls never retry it.
        if (!initialized.getAndSet(true) && !ApplicationManager.getApplication().isUnitTestMode) {
            val pluginActivatedListener = PluginActivatedListener.getInstance()
            if (!pluginActivatedListener.isPluginActivated()) {
                createActivatePluginNotification().notify(null)
            }

            // The connection is neither stored nor given a parent Disposable here, so the
            // subscription lasts as long as the message bus.
            with(ApplicationManager.getApplication().messageBus.connect()) {
                subscribe(AppLifecycleListener.TOPIC, this@Initializer)
            }
            PluginInstaller.addStateListener(TellaVanPluginStateListener())
            startProfiler()
            ContextManagerService.getInstance().initialize()

            CertificateLoaderService.loadCertsAsync()
        }
    }

    /**
     * Enterprise builds get a notification built from the enterprise device code path; otherwise
     * the notification carries an Activate action that calls BrowserProvider.account().
     */
    private fun createActivatePluginNotification(): Notification {
        return if (TellaVanProperties.isEnterprise()) {
            ActivateEnterprisePluginNotification(DeviceIdUtils.getEnterpriseDeviceCodePath())
        } else {
            ActivatePluginNotification(object : AnAction("Activate") {
                override fun actionPerformed(e: AnActionEvent) {
                    BrowserProvider.account()
                }
            })
        }
    }

    private fun stopProfiler() {
        // cancel(true) interrupts the running profiler thread; clearing the field lets a later
        // startProfiler submit a fresh task.
        profilerFuture?.let { it.cancel(true); profilerFuture = null }
    }

    /**
     * Contention monitoring and CPU time are each switched on when the JVM supports them. The
     * profiler task is submitted in the first supported branch, so it runs if either is available.
     * When neither is, only warnings are logged. Unsupported or forbidden MXBean calls are logged,
     * not thrown.
     */
    private fun startProfiler() {
        // Cancels any earlier task first so repeated starts never leave two profilers running.
        stopProfiler()
        try {
            val profilerConfig = ProfilerConfig.createFromAppSettings()
            val pollInterval: Long = profilerConfig.pollIntervalMs
            // A zero or negative interval, for example 0, turns the profiler off entirely.
            if (pollInterval <= 0) {
                logger.info("Profiler is disabled.")
                return;
            }
            logger.info("Starting profiler with poll interval of $pollInterval ms.")

            // A thread class name passes only if it fully matches the configured pattern; null
            // names are rejected.
            val isClassNameAllowedPredicate: Predicate<String> = Predicate { name ->
                (name != null) && profilerConfig.classNamePattern.matcher(name).matches()
            }
            val threadMXBean = ManagementFactory.getThreadMXBean()
            val threadMonitorFactory = Supplier {
                Profiler(
                    threadMXBean, pollInterval, isClassNameAllowedPredicate,
                    profilerConfig.cpuUsageThreshold, profilerConfig.sendingEnabled
                )
            }

            if (threadMXBean.isThreadContentionMonitoringSupported) {
                if (!threadMXBean.isThreadContentionMonitoringEnabled) {
                    threadMXBean.isThreadContentionMonitoringEnabled = true
                }
                profilerFuture = ApplicationManager.getApplication()
                    .executeOnPooledThread(threadMonitorFactory.get())
            } else {
                logger.warn("Thread contention monitoring is not supported!")
            }

            if (threadMXBean.isThreadCpuTimeSupported) {
                if (!threadMXBean.isThreadCpuTimeEnabled) {
                    threadMXBean.isThreadCpuTimeEnabled = true
                }
                // Submitted here only when contention monitoring was unsupported, so at most one
                // profiler task exists.
                if (profilerFuture == null) {
                    profilerFuture = ApplicationManager.getApplication()
                        .executeOnPooledThread(threadMonitorFactory.get())
                }
            } else {
                logger.warn("Thread CPU time is not supported!")
            }

            if (null != profilerFuture) logger.info("Profiler initialized.")
        } catch (ex: UnsupportedOperationException) {
            logger.warn("Operation is not supported!", ex)
        } catch (ex: SecurityException) {
            logger.warn("Security prevents thread profiling!", ex)
        }
    }

    private companion object {
        /** инициализирован ли уже плагин (runActivity вызывается для каждого открываемого проекта) */
        private val initialized = AtomicBoolean(false)
    }
}
