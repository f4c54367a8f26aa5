/*
 * Response exception that always reports INF_400, whatever status code is passed in.
 */
package com.syderix.sberai.client

class MaxTokensException(statusCode: Int, body: String?) :
    TellaVanClientResponseException(statusCode, body, TellaVanError.INF_400)
