/*
 * Client exception for timeouts, with a fixed message and an optional cause.
 */
package com.syderix.sberai.client

class TellaVanClientTimeoutException(cause: Throwable? = null) :
    TellaVanClientException("Timeout exception", cause)
