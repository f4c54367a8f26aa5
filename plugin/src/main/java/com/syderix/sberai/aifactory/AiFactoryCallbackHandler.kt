/*
 * Handles the AI-Factory authentication callback by starting an asynchronous settings refresh,
 * registered under a fixed service name.
 */
package com.syderix.sberai.aifactory

import com.intellij.openapi.components.service
import com.syderix.sberai.service.auth.AuthSuccessCallbackHandler
import com.syderix.sberai.service.settings.AppSettingsService

class AiFactoryCallbackHandler : AuthSuccessCallbackHandler() {

    override fun onCallback() {
        service<AppSettingsService>().fetchSettingsAsync()
    }

    override fun getServiceName(): String = SERVICE_NAME

    companion object {

        const val SERVICE_NAME = "tellaVanAifCallback"
    }
}
