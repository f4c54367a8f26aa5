package com.syderix.sberai.client

/**
 * The message always includes the status code; a null body adds nothing after it.
 */
open class TellaVanClientResponseException(
    val statusCode: Int,
    val responseBody: String? = null,
    val tellaVanError: TellaVanError = TellaVanError.UNKNOWN,
    val traceInfo: TraceInfo? = null,
    cause: Throwable? = null
) :
    TellaVanClientException("Response status code: $statusCode. ${responseBody ?: ""}", cause)

/** True when the backend refused the request because the token limit is used up. */
val TellaVanClientResponseException.isTokenLimitExhausted: Boolean
    get() = tellaVanError == TellaVanError.TOKEN_LIMIT_EXHAUSTED
