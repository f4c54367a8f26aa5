/*
 * Calls ChatIntegration.apiCall after sign-in and checks that the Standin backend's reply comes
 * back split into prose, code and the raw markdown.
 */
package com.syderix.sberai.api

import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The public API other plug-ins call: a synchronous answer from the backend, split into text and code. */
class ChatIntegrationTest {
    @Suppress("DEPRECATION")
    @Test
    fun `apiCall returns the backend's answer split into text and code`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        Standin.openProject()
        // apiCall is only tried once the client reports that it is authorised.
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        val answer = assertNotNull(service<ChatIntegration>().apiCall("fun twice(x: Int) = 2 * x", "explain", "kotlin", "en", "chat"))
        assertContains(answer.text!!, "You said")
        // The snippet sent comes back as the first line of the code part, and the raw content
        // keeps its kotlin fence.
        assertEquals("fun twice(x: Int) = 2 * x", answer.code!!.lines().first().trim())
        assertContains(answer.rawContent!!, "```kotlin")
    }
}
