package com.syderix.sberai.client

/**
 * Raised when no access token could be obtained from the auth endpoint.
 */
class FailedToObtainTokenException(cause: Throwable? = null) :
    TellaVanClientException("Failed to obtain access token", cause)
