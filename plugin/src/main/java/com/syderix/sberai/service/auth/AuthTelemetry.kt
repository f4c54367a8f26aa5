package com.syderix.sberai.service.auth

import com.syderix.sberai.client.logging.model.event.AuthPayload
import com.syderix.sberai.service.logging.send
import kotlin.Pair

/**
 * Telemetry for the authorization lifecycle: login started, copy-link clicked,
 * [AuthState] transition outcomes, and callback failures.
 */
object AuthTelemetry {

    const val SOURCE_PANEL = "panel"
    const val SOURCE_NOTIFICATION = "notification"

    /** Login initiated from the given [source]. */
    fun loginStarted(source: String) {
        send("auth.login.started", AuthPayload(source = source))
    }

    /** The "copy link" button on the sign-in panel was clicked. */
    fun copyLinkClicked() {
        send("auth.copy_link.clicked", AuthPayload(source = SOURCE_PANEL))
    }

    /** The auth callback reported an error. */
    fun callbackFailed(errorCode: String?, errorMessage: String?) {
        send(
            "auth.login.failed",
            AuthPayload(reason = "callback_error", errorCode = errorCode, errorMessage = errorMessage)
        )
    }

    /**
     * Logs the outcome of an [AuthState] transition:
     * - entering [AuthState.Authorized] → `auth.login.success`;
     * - entering [AuthState.Unknown] → `auth.login.failed`.
     */
    fun logTransition(previous: AuthState, next: AuthState, event: AuthEvent) {
        outcomeEvent(previous, next, event)?.let { (name, payload) -> send(name, payload) }
    }

    /** The telemetry event for a transition, or null when the transition is not a terminal outcome. */
    fun outcomeEvent(previous: AuthState, next: AuthState, event: AuthEvent): Pair<String, AuthPayload>? = when {
        // Checked first and regardless of previous, so a transition from Authorized to Authorized
        // still logs a success.
        next == AuthState.Authorized ->
            "auth.login.success" to AuthPayload(previousState = previous.telemetryName())
        next == AuthState.Unknown -> {
            // Null for any event other than SignInRequired, which leaves errorCode and
            // errorMessage empty in the payload.
            val refusal = event as? AuthEvent.SignInRequired
            "auth.login.failed" to AuthPayload(
                previousState = previous.telemetryName(),
                reason = if (event == AuthEvent.CheckTimeout) "check_timeout" else "no_sign_in_url",
                errorCode = refusal?.errorCode?.toString(),
                errorMessage = refusal?.errorMessage
            )
        }
        else -> null
    }

    /**
     * No else branch, so a new AuthState must get a telemetry name here before this compiles.
     */
    private fun AuthState.telemetryName(): String = when (this) {
        AuthState.Checking -> "checking"
        AuthState.Authorized -> "authorized"
        is AuthState.Unauthorized -> "unauthorized"
        AuthState.Unknown -> "unknown"
    }
}
