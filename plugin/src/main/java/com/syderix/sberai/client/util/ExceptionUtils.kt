package com.syderix.sberai.client.util

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.client.InvalidRequestException
import com.syderix.sberai.client.MaxTokensException

/**
 * Provides utilities for resolving and throwing exceptions based on HTTP status codes and response payloads.
 *
 * The object contains logic to parse error responses and map them to custom exception types
 * for better error handling in client applications.
 */
object ExceptionUtils {
    /**
     * Throws a custom exception based on the provided HTTP status code and response body.
     *
     * Resolves specific exceptions using the [resolveTellaVanClientException] function. If no
     * specific exception is resolved, falls back to a generic [TellaVanClientResponseException].
     *
     * @param statusCode The HTTP status code of the response.
     * @param body The response body associated with the status code.
     * @throws TellaVanClientResponseException The resolved or default exception.
     */
    fun throwException(
        statusCode: Int,
        body: String,
    ): Nothing {
        // The return type is Nothing, so callers can use this call where a value is expected, for
        // example after an elvis operator.
        val exception = resolveTellaVanClientException(statusCode, body) ?: TellaVanClientResponseException(statusCode, body)
        throw exception
    }

    /**
     * Resolves a specific [TellaVanClientResponseException] based on the provided HTTP status code and response body.
     *
     * Attempts to parse the error from the body using several strategies
     * If no known error code is matched, defaults to null to indicate that no specific error could be resolved.
     *
     * @param statusCode The HTTP status code of the response.
     * @param body The response body in a serialized format.
     * @return A specific [TellaVanClientResponseException] if a known error is matched, otherwise null.
     */
    fun resolveTellaVanClientException(
        statusCode: Int,
        body: String,
    ): TellaVanClientResponseException? {
        // Try parsing the container first (may have top-level fields)
        val container = tryGetErrorResponse(body)

        // Resolve inner `Error` object if present, else try parsing inner `detail` JSON
        val error =
            when {
                container?.error != null -> container.error
                else -> {
                    // fallback: if container.detail contains a JSON object string, try to parse inner Error
                    val detail = container?.detail
                    // Text may come before the JSON, e.g. "upstream failed: {\"type\":...}" parses
                    // from the first '{'. A null detail gives -1, so the parse is skipped.
                    val jsonStart = detail?.indexOf('{') ?: -1
                    if (jsonStart >= 0) {
                        val innerJson = detail?.substring(jsonStart)
                        innerJson?.let { inner ->
                            // try to parse a container from inner JSON first
                            val innerContainer = tryGetErrorResponse(inner)
                            // The inner JSON may be another wrapper holding `error` or a bare
                            // error object, so both shapes are tried.
                            innerContainer?.error ?: tryGetError(inner)
                        }
                    } else {
                        // maybe `detail` itself directly contains `{ ...error... }`
                        detail?.let { tryGetError(it) }
                    }
                }
            }

        // If we found an inner `error`, try to convert to a specific exception
        error?.let {
            // The whole raw body is passed as the exception message, not the parsed error's
            // message.
            val specific = toException(it, statusCode, body)

            // An error whose type has no mapping does not end the search; the container's
            // errorCode is still checked below.
            if (specific != null) return specific
        }

        // fallback: check container.errorCode if present
        container?.errorCode?.let { code ->
            if (code.isNotBlank()) {
                // This is an exact, case-sensitive match. A code not listed in TellaVanError gives
                // null, and the method then returns null.
                val ge = TellaVanError.entries.firstOrNull { it.code == code }

                if (ge != null) return TellaVanClientResponseException(statusCode, body, ge)
            }
        }

        // no known mapping found — return null
        return null
    }

    /**
     * Snake case maps JSON "error_code" to errorCode. Ignoring unknown fields lets a body with
     * extra server fields still parse.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class ErrorResponse(
        val error: Error? = null,
        val detail: String? = null,
        val errorCode: String? = null,
    )

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class Error(
        val type: String? = null,
        val message: String? = null,
        val requiredAction: String? = null,
        val param: String? = null,
        val code: String? = null,
    )

    /**
     * A body that is malformed, not JSON, or the wrong shape yields null instead of throwing, so
     * parsing never hides the original HTTP error.
     */
    private fun tryGetErrorResponse(json: String): ErrorResponse? =
        runCatching {
            ObjectMapperUtils.getInstance().readValue(json, ErrorResponse::class.java)
        }.getOrNull()

    private fun tryGetError(json: String): Error? =
        runCatching {
            ObjectMapperUtils.getInstance().readValue(json, Error::class.java)
        }.getOrNull()

    private fun toException(
        error: Error,
        statusCode: Int,
        message: String,
    ): TellaVanClientResponseException? {
        // The `type` field, not `code`, selects the exception; `code` is only used when `type` is
        // absent.
        val errorCode = error.type

        return when {
            errorCode == "invalid_request_error" ->
                InvalidRequestException(statusCode, message, error.requiredAction, error.param, error.code)

            errorCode == "BadRequestError" ->
                when {
                    isMaxTokensError(error) -> MaxTokensException(statusCode, message)
                    else -> InvalidRequestException(statusCode, message, error.requiredAction, error.param, error.code)
                }
            // Only applies when `type` is absent. The payload carries just the code, so the
            // required action and param are filled in here.
            errorCode == null && error.code == "session_not_found" ->
                InvalidRequestException(
                    statusCode,
                    message,
                    "resend_full_conversation",
                    "previous_response_id",
                    error.code,
                )
            else -> null
        }
    }

    private fun isMaxTokensError(error: Error): Boolean {
        val paramValues = setOf("max_tokens", "input_tokens", "max_completion_tokens")

        // A non-null param outside this set never counts as a token-limit error, even if the
        // message mentions the context length.
        if (error.param in paramValues) return true
        if (error.param == null) {
            // Lowercasing makes the phrase match regardless of case, e.g. "Maximum Context
            // Length".
            error.message?.lowercase()?.let { content ->
                if (content.contains("maximum context length")) return true
            }
        }

        return false
    }
}
