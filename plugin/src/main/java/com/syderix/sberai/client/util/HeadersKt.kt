@file:JvmName("HeadersKt")

package com.syderix.sberai.client.util

import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.client.TraceInfo
import org.apache.hc.core5.http.HttpMessage
import org.apache.hc.core5.http.HttpResponse
import java.util.UUID

/**
 * Adds an "Authorization" header with the "Bearer" scheme to the HTTP message.
 * @param value The value of the bearer token to include in the "Authorization" header.
 */
internal fun HttpMessage.addAuthorizationBearer(value: String) {
    // The "Bearer " prefix is added here, so pass the bare token; a value already prefixed would
    // be sent as "Bearer Bearer ...".
    Headers.AUTHORIZATION.add(this, "Bearer $value")
}

/**
 * Adds a "x-rq-id" header to the HTTP message.
 * @param id The unique identifier of the request to include in the "x-rq-id" header.
 */
internal fun HttpMessage.addRequestId(id: String) {
    Headers.X_RQ_ID.add(this, id)
}

/**
 * Adds a "x-rq-id" header to the HTTP message.
 * @param id The unique identifier of the request to include in the "x-rq-id" header.
 */
internal fun HttpMessage.addRequestId(id: UUID) {
    Headers.X_RQ_ID.add(this, id.toString())
}

/**
 * Adds an "x-trace-id" header to the HTTP message.
 * @param id The unique identifier of the trace to include in the "x-trace-id" header.
 */
internal fun HttpMessage.addTraceId(id: UUID) {
    Headers.X_TRACE_ID.add(this, id.toString())
}

/**
 * Adds the "x-rq-id" and "x-trace-id" headers from the provided [TraceInfo] to the HTTP message.
 * @param info The [TraceInfo] containing the request ID and trace ID to be added as headers.
 */
internal fun HttpMessage.addTraceInfo(info: TraceInfo) {
    // Both headers are appended, so calling this twice on one message duplicates them.
    addRequestId(info.requestId)
    addTraceId(info.traceId)
}

/**
 * Adds a header specifying the desired response language.
 *
 * This function modifies the HTTP message by adding the specified language as the value
 * for the "x-lang" header.
 *
 * @param language The language code to be used in the "x-lang" header.
 */
internal fun HttpMessage.addLanguageHeader(language: String) {
    Headers.X_LANG.add(this, language)
}

/**
 * Adds a session identifier to the HTTP message header.
 * This method sets the "x-session-id" header with the provided session ID.
 *
 * @param id The unique identifier of the session to be added as a header.
 */
internal fun HttpMessage.addSessionId(id: UUID) {
    Headers.X_SESSION_ID.add(this, id.toString())
}

/**
 * Adds a target header to the HTTP message with the specified value.
 * @param value The target value to include in the "x-target" header.
 */
internal fun HttpMessage.addTarget(value: String?) {
    // A null value sends no header at all, rather than an empty one.
    if (value == null) return
    Headers.X_TARGET.add(this, value)
}

/**
 * Retrieves the value of a specified header from the HTTP response.
 * @param header The [Headers] value specifying the header to retrieve.
 * @return The value of the specified header, or null if the header is not present.
 */
internal fun HttpResponse.getHeaderValue(header: Headers): String? = getFirstHeader(header.key)?.value

/**
 * Extracts the TellaVanError from the "x-tellavan-error-code" header in the HTTP response.
 *
 * @return The corresponding TellaVanError if the header exists and matches an entry, otherwise null.
 */
internal fun HttpResponse.getTellaVanError(): TellaVanError? {
    // A missing header gives null, and a value with no matching TellaVanError code also gives
    // null.
    val code = getHeaderValue(Headers.X_TELLAVAN_ERROR_CODE) ?: return null
    return runCatching {
        TellaVanError.entries.firstOrNull { it.code == code }
    }.getOrNull()
}

/**
 * Adds the "Authorization" header with ‘Bearer’ scheme to the map of headers.
 * @param value The token value to be included in the header.
 */
internal fun MutableMap<String, String>.addAuthorizationBearer(value: String) {
    // Unlike the HttpMessage variant, map put replaces any earlier value for the same key.
    put(Headers.AUTHORIZATION.key, "Bearer $value")
}

/**
 * Adds the "x-rq-id" header to the map of headers.
 * @param id The unique identifier for the request to be added to the headers.
 */
internal fun MutableMap<String, String>.addRequestId(id: UUID) {
    // UUID.toString gives the 36-character hyphenated lowercase form.
    put(Headers.X_RQ_ID.key, id.toString())
}

/**
 * Adds a "x-trace-id" header to the map of headers.
 * @param id The unique identifier for the trace to be added to the headers.
 */
internal fun MutableMap<String, String>.addTraceId(id: UUID) {
    put(Headers.X_TRACE_ID.key, id.toString())
}

/**
 * Adds the [TraceInfo] data into a map, specifically the request ID and trace ID headers.
 * @param info The [TraceInfo] object containing the request ID and trace ID to add to the map.
 */
internal fun MutableMap<String, String>.addTraceInfo(info: TraceInfo) {
    addRequestId(info.requestId)
    addTraceId(info.traceId)
}

/**
 * Adds a session identifier to the map under the key "x-session-id".
 * @param id The session identifier to be added.
 */
internal fun MutableMap<String, String>.addSessionId(id: UUID) {
    put(Headers.X_SESSION_ID.key, id.toString())
}

/**
 * Adds the "x-target" header to the map if the provided value is not null.
 * @param value The value of the target header to be added. If null, the header is not added.
 */
internal fun MutableMap<String, String>.addTarget(value: String?) {
    // Returning early leaves any existing "x-target" entry in the map unchanged.
    if (value == null) return
    put(Headers.X_TARGET.key, value)
}
