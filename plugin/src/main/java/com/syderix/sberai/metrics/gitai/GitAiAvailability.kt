/*
 * Application service that tracks whether git-ai can be used: its feature flag is on and an
 * executable binary is found. Rechecks run once at creation, after each settings fetch and every
 * 60 seconds, always on a pooled thread. Each recheck computes the binary path and, only when it
 * differs from the stored one, invalidates the credentials writer's endpoint, stores the new path
 * and reconciles credentials if git-ai became active.
 */
package com.syderix.sberai.metrics.gitai

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Tracks whether git-ai is active: the feature is enabled and a local binary is found. */
@Service
class GitAiAvailability : Disposable {

    companion object {
        private val log = Logger.getInstance(GitAiAvailability::class.java)
        /**
         * Both the first delay and the spacing of the periodic rechecks.
         */
        private const val RECHECK_INTERVAL_SECONDS = 60L

        fun getInstance(): GitAiAvailability =
            ApplicationManager.getApplication().getService(GitAiAvailability::class.java)
    }

    /** Absolute path of the active git-ai binary, or `null` when git-ai is inactive. */
    @Volatile
    var binaryPath: String? = null
        /**
         * Written only inside the synchronized recheck; volatile so other threads read the latest
         * path without locking.
         */
        private set

    val isActive: Boolean get() = binaryPath != null

    private val recheckTask: ScheduledFuture<*>

    init {
        scheduleRecheck()

        // Registered with this service as parent disposable, tying the listener's lifetime to it.
        AppSettingsService.getInstance().addSettingsFetchedListener(true, this) {
            scheduleRecheck()
        }

        // The first periodic run waits a full interval, since an immediate check is already queued
        // above.
        recheckTask = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            this::scheduleRecheck, RECHECK_INTERVAL_SECONDS, RECHECK_INTERVAL_SECONDS, TimeUnit.SECONDS
        )
    }

    private fun scheduleRecheck() {
        // Moves the file-system lookup off the calling thread, whether scheduler or settings
        // listener.
        AppExecutorUtil.getAppExecutorService().execute(this::recheck)
    }

    @Synchronized
    private fun recheck() {
        val binary = if (Feature.GIT_AI.isEnabled()) findBinary() else null
        if (binary == binaryPath) return

        val writer = GitAiCredentialsWriter.getInstance()
        // The endpoint is invalidated before the new path is published, on both activation and
        // deactivation.
        writer.invalidateEndpoint()
        binaryPath = binary
        if (binary != null) writer.reconcileNow()

        log.info("git-ai ${if (binary != null) "activated (binary=$binary)" else "deactivated"}")
    }

    /** Known install locations are checked before `PATH`. */
    private fun findBinary(): String? {
        // The first candidate that is an executable regular file wins.
        val managed = GitAiPaths.binaryCandidates().firstOrNull { it.isFile && it.canExecute() }
        if (managed != null) return managed.absolutePath

        return PathEnvironmentVariableUtil.findExecutableInPathOnAnyOS("git-ai")?.absolutePath
    }

    override fun dispose() {
        // Passing false lets a running check finish instead of interrupting it.
        recheckTask.cancel(false)
    }
}
