/*
 * Converts a ChatPair to its YAML form and writes it through ChatUtils. The test checks that each
 * side keeps its role and its time, formatted to the second under a four-space indent.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.syderix.sberai.client.chat.model.AssistantResponse
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.UserRequest
import java.io.StringWriter
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertContains

/** A chat exported from the history list, as the YAML the export writes. */
class ChatExportTest {
    @Test
    fun `an answered question keeps both the user's and the assistant's role and time`() {
        val pair = ChatPair(
            request = UserRequest("What does helper return?", LocalDateTime.of(2026, 1, 2, 3, 4, 5)),
            response = AssistantResponse("It returns 1.", LocalDateTime.of(2026, 1, 2, 3, 4, 9)),
        )
        // A one-item sequence, written into an in-memory StringWriter.
        val yaml = StringWriter().also { ChatUtils.writeYaml(it, sequenceOf(pair.toYaml())) }.toString()
        assertContains(yaml, "from: USER\n    at: 2026-01-02 03:04:05\n    query:")
        assertContains(yaml, "from: ASSISTANT\n    at: 2026-01-02 03:04:09\n    answer:")
    }
}
