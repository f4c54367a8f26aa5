/*
 * Client event that carries a nullable sign-in URL, with an optional error code and message.
 */
package com.syderix.sberai.client

data class SignInUpdate(
    val url: String?,
    val errorCode: Int? = null,
    val errorMessage: String? = null
) : ClientEvent
