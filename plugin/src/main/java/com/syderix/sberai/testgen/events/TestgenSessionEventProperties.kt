/*
 * Sealed event properties, each carrying the session id as text.
 */
package com.syderix.sberai.testgen.events

internal sealed interface TestgenSessionEventProperties: TestgenEventProperties {

    val sessionId: String
}
