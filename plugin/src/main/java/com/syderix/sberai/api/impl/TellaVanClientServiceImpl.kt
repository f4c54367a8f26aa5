package com.syderix.sberai.api.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.api.TellaVanClientBootstrap
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TellaVanClient
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.settings.TellaVanProperties
import java.util.concurrent.TimeUnit

/**
 * Holds the current client; created on first use, replaced (and the old one closed after its queued events are sent) on reload.
 */
internal class TellaVanClientServiceImpl : TellaVanClientService, Disposable {
    @Volatile
    private var current: TellaVanClient? = null

    override val client: TellaVanClient
        get() = current ?: synchronized(this) { current ?: create().also { current = it } }

    override fun reload() {
        val old = synchronized(this) { current.also { current = create() } } ?: return
        // Closing drops the events its logger still queues, so it is closed once its sender has run again.
        val delay = 2 * TellaVanProperties.loggerWorkerDelay.toMillis()
        AppExecutorUtil.getAppScheduledExecutorService().schedule(old::close, delay, TimeUnit.MILLISECONDS)
    }

    override fun dispose() {
        synchronized(this) { current.also { current = null } }?.close()
    }

    private fun create(): TellaVanClient = TellaVanClientBootstrap.createClient(service<AuthStateService>())
}
