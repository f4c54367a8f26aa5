/*
 * Runs a one-shot AgentTaskService request with the general-purpose subagent against the Standin
 * backend. It collects the streamed deltas through an AgentTaskOutput and compares them with the
 * returned answer.
 */
package com.syderix.sberai.agent.task

import com.syderix.sberai.Standin
import com.syderix.sberai.agent.koog.GENERAL_PURPOSE_AGENT
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** A one-shot agent task (as the commit-message generator runs it) against the backend stand-in. */
class AgentTaskServiceTest {
    @Test
    fun `run returns the streamed text of a built-in subagent's answer`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        val deltas = StringBuilder()

        val answer = runBlocking {
            AgentTaskService.getInstance(project).run(
                AgentTaskRequest(id = "test", prompt = "Describe the streams", subagent = GENERAL_PURPOSE_AGENT),
                object : AgentTaskOutput {
                    // Only the delta is kept; the text argument is not used here.
                    override suspend fun onText(text: String, delta: String) { deltas.append(delta) }
                },
            )
        }

        assertContains(answer, "You said: \"Describe the streams\"")
        // The joined deltas, trimmed, must equal the answer, so a lost or repeated chunk fails the
        // test.
        assertEquals(answer, deltas.toString().trim())
    }
}
