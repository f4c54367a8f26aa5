/*
 * Exposes the current TellaVanClient through an IntelliJ service, with static shortcuts that look
 * the service up on each access; reload does nothing unless an implementation overrides it.
 */
package com.syderix.sberai.api

import com.intellij.openapi.components.service
import com.syderix.sberai.client.TellaVanClient

/**
 * Client for [TellaVanClient] handling.
 */
interface TellaVanClientService {

    val client: TellaVanClient

    /**
     * Force service to reload the client.
     */
    fun reload() {

    }

    companion object {

        val instance: TellaVanClientService
            get() = service()

        val client: TellaVanClient
            get() = instance.client

        fun reload() {
            instance.reload()
        }
    }
}
