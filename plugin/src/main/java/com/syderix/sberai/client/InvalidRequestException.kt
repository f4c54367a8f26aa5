/*
 * Response exception that also carries the backend's required action, parameter and code.
 */
package com.syderix.sberai.client

class InvalidRequestException(
    statusCode: Int,
    body: String?,
    val requiredAction: String?,
    val param: String?,
    val code: String?
) : TellaVanClientResponseException(statusCode, body)
