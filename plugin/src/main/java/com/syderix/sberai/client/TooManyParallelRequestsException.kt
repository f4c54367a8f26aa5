/*
 * Response exception fixed to status 429, an empty body and the IAM_429 error kind.
 */
package com.syderix.sberai.client

class TooManyParallelRequestsException(cause: Throwable? = null) :
    TellaVanClientResponseException(429, "", TellaVanError.IAM_429, cause = cause)
