package com.syderix.sberai.api.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.syderix.sberai.api.TellaVanClientBootstrap
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TellaVanClient
import com.syderix.sberai.service.auth.AuthStateService

/**
 * Holds the current client; created on first use, replaced (and the old one closed) on reload.
 */
internal class TellaVanClientServiceImpl : TellaVanClientService, Disposable {
    @Volatile
    private var current: TellaVanClient? = null

    override val client: TellaVanClient
        get() = current ?: synchronized(this) { current ?: create().also { current = it } }

    override fun reload() {
        val old = synchronized(this) { current.also { current = create() } }
        old?.close()
    }

    override fun dispose() {
        synchronized(this) { current.also { current = null } }?.close()
    }

    private fun create(): TellaVanClient = TellaVanClientBootstrap.createClient(service<AuthStateService>())
}
