/*
 * Tests the pure decision functions behind sign-in. AuthStateMachine.next maps a state and an
 * event to the next state, or to null when the event has no effect. signInPollAction picks what a
 * polling tick does from the auth state and the settings fetch state.
 */
package com.syderix.sberai.service.auth

import com.syderix.sberai.service.settings.SettingsFetchState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The rules the sign-in state and its polling follow. */
class AuthStateMachineTest {
    private val unauthorized = AuthState.Unauthorized("http://b/signin")

    @Test
    fun `auth events move the state and a repeated or stale event changes nothing`() {
        // 401 is the HTTP status passed with the refusal, and the link given becomes the
        // Unauthorized state's sign-in URL.
        assertEquals(unauthorized, AuthStateMachine.next(AuthState.Checking, AuthEvent.SignInRequired("http://b/signin", 401)))
        // A refusal without a sign-in link leaves the state unknown, not unauthorised.
        assertEquals(AuthState.Unknown, AuthStateMachine.next(AuthState.Checking, AuthEvent.SignInRequired("")))
        assertEquals(AuthState.Authorized, AuthStateMachine.next(unauthorized, AuthEvent.TokenObtained))
        assertEquals(AuthState.Checking, AuthStateMachine.next(AuthState.Authorized, AuthEvent.EnvironmentChanged))
        assertEquals(AuthState.Unknown, AuthStateMachine.next(AuthState.Checking, AuthEvent.CheckTimeout))
        // Null means no transition: a check timeout moves the state only while a check is running.
        assertNull(AuthStateMachine.next(AuthState.Authorized, AuthEvent.CheckTimeout))
        // An unauthorised state meeting the same sign-in link again is a repeat, so next returns
        // null.
        assertNull(AuthStateMachine.next(unauthorized, AuthEvent.SignInRequired("http://b/signin")))
    }

    @Test
    fun `polling acts only while unauthorised and never doubles a running fetch`() {
        // While unauthorised, a failed settings fetch is retried, a successful one leads to a
        // fresh auth check, and a fetch in flight is left alone.
        assertEquals(SignInPollAction.FETCH_SETTINGS, signInPollAction(unauthorized, SettingsFetchState.FAILED))
        assertEquals(SignInPollAction.RECHECK_AUTH, signInPollAction(unauthorized, SettingsFetchState.SUCCESS))
        assertEquals(SignInPollAction.SKIP, signInPollAction(unauthorized, SettingsFetchState.IN_FLIGHT))
        // Once authorised, polling skips whatever the fetch state.
        assertEquals(SignInPollAction.SKIP, signInPollAction(AuthState.Authorized, SettingsFetchState.FAILED))
    }
}
