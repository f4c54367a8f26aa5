/*
 * Closed set of authentication events; only the sign-in requirement carries data: a nullable URL
 * plus optional error details.
 */
package com.syderix.sberai.service.auth

sealed interface AuthEvent {

    data class SignInRequired(
        val url: String?,
        val errorCode: Int? = null,
        val errorMessage: String? = null,
    ) : AuthEvent

    data object TokenObtained : AuthEvent

    data object CheckTimeout : AuthEvent

    data object EnvironmentChanged : AuthEvent

}
