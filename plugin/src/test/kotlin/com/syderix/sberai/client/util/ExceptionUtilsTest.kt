/*
 * Feeds error bodies, with status 400, to ExceptionUtils.resolveTellaVanClientException and checks
 * which exception comes back, or null when nothing in the body is recognised. It also checks that
 * throwException still throws a response exception carrying the status.
 */
package com.syderix.sberai.client.util

import com.syderix.sberai.client.InvalidRequestException
import com.syderix.sberai.client.MaxTokensException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanError
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

/** The backend's error bodies mapped to the client's exceptions (too long a request, invalid request, lost session, error codes). */
class ExceptionUtilsTest {
    private fun resolve(body: String) = ExceptionUtils.resolveTellaVanClientException(400, body)

    @Test
    fun `error bodies map by type, param or message, from the body or the JSON inside detail, else by error_code`() {
        // required_action is carried onto the InvalidRequestException.
        assertEquals("act", assertIs<InvalidRequestException>(resolve("""{"error":{"type":"invalid_request_error","required_action":"act"}}""")).requiredAction)
        assertIs<MaxTokensException>(resolve("""{"error":{"type":"BadRequestError","param":"max_tokens"}}"""))
        // The message is matched regardless of case, so Maximum Context Length still counts.
        assertIs<MaxTokensException>(resolve("""{"error":{"type":"BadRequestError","message":"Over the Maximum Context Length"}}"""))
        // A param other than max_tokens wins over a matching message, giving an
        // InvalidRequestException with param top_p.
        assertIs<InvalidRequestException>(resolve("""{"error":{"type":"BadRequestError","param":"top_p","message":"maximum context length"}}""")).let { assertEquals("top_p", it.param) }
        // The error JSON can sit inside the detail string after a prefix.
        assertIs<InvalidRequestException>(resolve("""{"detail":"upstream: {\"error\":{\"type\":\"invalid_request_error\"}}"}"""))
        // A session_not_found code inside detail yields the resend_full_conversation action.
        assertEquals("resend_full_conversation", assertIs<InvalidRequestException>(resolve("""{"detail":"{\"code\":\"session_not_found\"}"}""")).requiredAction)
        assertEquals(TellaVanError.TOKEN_LIMIT_EXHAUSTED, resolve("""{"error":{"type":"other"},"error_code":"TOKEN_LIMIT_EXHAUSTED"}""")?.tellaVanError)
        // An unknown error_code, or a body that is not JSON, yields null.
        assertNull(resolve("""{"error_code":"nope"}"""))
        assertNull(resolve("<html>502</html>"))
        // When nothing is recognised, throwException still throws, with the status code.
        assertEquals(502, assertFailsWith<TellaVanClientResponseException> { ExceptionUtils.throwException(502, "<html/>") }.statusCode)
    }
}
