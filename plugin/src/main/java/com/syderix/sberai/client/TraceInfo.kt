/*
 * Pairs a trace ID with a request ID, each a fresh random UUID unless one is given.
 */
package com.syderix.sberai.client

import java.util.UUID

data class TraceInfo(
    val traceId: UUID = UUID.randomUUID(),
    val requestId: UUID = UUID.randomUUID()
)
