package com.syderix.sberai.client

/**
 * Base of every exception the client raises.
 */
open class TellaVanClientException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
