package com.syderix.sberai.client.auth

/** Access tokens for backend calls. */
interface AuthService {
    /** Sign-in link the auth endpoint returned on its last refusal, if any. */
    val signInUrl: String?

    /** Returns a valid token for [urlOverride], or for the configured auth URL; throws on failure. */
    fun getAccessToken(urlOverride: String? = null): String

    fun isPluginActivated(): Boolean

    fun isAuthorized(): Boolean
}
