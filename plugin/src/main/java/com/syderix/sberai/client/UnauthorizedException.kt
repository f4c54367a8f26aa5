/*
 * Client exception with the fixed message "Unauthorized" that also carries an authorization URL.
 */
package com.syderix.sberai.client

class UnauthorizedException(
    val authUrl: String,
) : TellaVanClientException("Unauthorized")
