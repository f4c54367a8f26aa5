/*
 * Closed set of authentication states; only Unauthorized carries data, its sign-in URL.
 */
package com.syderix.sberai.service.auth

sealed interface AuthState {

    data object Unknown : AuthState

    data object Checking : AuthState

    data object Authorized : AuthState

    data class Unauthorized(val signInUrl: String) : AuthState

}
