/*
 * Computes the next auth state from the current state and an event, returning null when nothing
 * changes, including when the result equals the current state.
 */
package com.syderix.sberai.service.auth

object AuthStateMachine {
    fun next(current: AuthState, event: AuthEvent): AuthState? {
        val next = when (event) {
            is AuthEvent.SignInRequired -> event.url?.ifEmpty { null }?.let { AuthState.Unauthorized(it) }
                ?: AuthState.Unknown
            AuthEvent.TokenObtained -> AuthState.Authorized
            // A check timeout only moves Checking to Unknown.
            AuthEvent.CheckTimeout -> AuthState.Unknown.takeIf { current is AuthState.Checking }
            AuthEvent.EnvironmentChanged -> AuthState.Checking
        }
        return next?.takeUnless { it == current }
    }
}
