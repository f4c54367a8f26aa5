/*
 * Handles authentication callbacks identified by the service name below, passing success, or
 * failure with its error code and message, to AuthStateService.
 */
package com.syderix.sberai.service.auth

import com.intellij.openapi.components.service

class AuthCallbackHandler : AuthSuccessCallbackHandler() {

    override fun onCallback() {
        service<AuthStateService>().onAuthCallback()
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        service<AuthStateService>().onAuthCallbackFailed(errorCode, errorMessage)
    }

    override fun getServiceName(): String = SERVICE_NAME

    companion object {

        const val SERVICE_NAME = "tellaVanAuthCallback"
    }
}
