/*
 * Shared TokenService instances, one per scope, each with its own token cache.
 */
package com.syderix.sberai.service.auth

object TokenServices {
    val MODEL = TokenService("jarvis.model")
    val LOGGER = TokenService("jarvis.logger")
}
