/*
 * Each entry pairs one header used by this client with its wire name, and add writes that header
 * onto an Apache HttpCore request or response.
 */
package com.syderix.sberai.client.util

import org.apache.hc.core5.http.HttpMessage

internal enum class Headers(
    val key: String,
) {
    AUTHORIZATION("Authorization"),
    X_RQ_ID("x-rq-id"),
    X_TRACE_ID("x-trace-id"),
    X_AUTHORIZATION_URL("X-Authorization-Url"),
    X_API_KEY("X-Api-Key"),
    X_LANG("x-lang"),
    X_TELLAVAN_ERROR_CODE("x-tellavan-error-code"),
    X_SESSION_ID("x-session-id"),
    X_TARGET("x-target");

    fun add(
        target: HttpMessage,
        value: String,
    ) {
        // addHeader appends rather than replaces, so calling add twice for one entry leaves two
        // headers with the same name.
        target.addHeader(key, value)
    }
}
