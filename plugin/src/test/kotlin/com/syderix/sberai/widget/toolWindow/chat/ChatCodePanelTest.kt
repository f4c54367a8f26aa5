/*
 * Drives an AgentPanel through one full exchange against a backend set to sign in automatically,
 * then inspects the Swing tree of the answer. The test sends only after the client reports itself
 * authorized, and it searches only after the panel goes idle, so the streamed answer is complete.
 * Every component lookup and assertion runs on the event dispatch thread through invokeAndWait.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.util.ui.UIUtil
import com.syderix.sberai.Standin
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import java.util.UUID
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A code fence in a streamed answer is drawn as a code fragment: an editor with the code and a header with its buttons. */
class ChatCodePanelTest {
    @Test
    fun `an answer with a code fence renders as a code fragment with its toolbar`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        val panel = AgentPanel(project, {})
        // The fence is tagged kotlin, and the fileType check below expects it to surface as
        // "Kotlin". The two lines inside the fence are exactly what the fragment's text area must
        // hold.
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "Keep this:\n```kotlin\nval answer = 42\nprintln(answer)\n```"))
        Standin.await("answer") { panel.isIdle().takeIf { it } }

        // A var captures the result because the invokeAndWait lambda returns nothing. The elvis on
        // the next line then turns a missing fragment into a readable failure.
        var code: ChatCodePanel? = null
        SwingUtilities.invokeAndWait { code = UIUtil.findComponentsOfType(panel, ChatCodePanel::class.java).firstOrNull() }
        val fragment = code ?: error("no code fragment in the answer")
        SwingUtilities.invokeAndWait {
            // The streamed chunks grow the fragment's document in place: the code shows once, whole.
            assertEquals(listOf("val answer = 42\nprintln(answer)"), UIUtil.findComponentsOfType(fragment, JTextArea::class.java).map { it.text.trimEnd() })
            assertEquals("Kotlin", fragment.fileType.name)
            // Buttons are identified by their tooltips, resolved through the message bundle, so
            // the check does not depend on the localized wording.
            val tips = UIUtil.findComponentsOfType(fragment, RoundedButton::class.java).map { it.toolTipText }
            assertTrue(TellaVanBundle.message("giga.code.chat.message.copy.button.tooltip") in tips, "toolbar: $tips")
            assertTrue(TellaVanBundle.message("giga.code.chat.message.insert.button.tooltip") in tips, "toolbar: $tips")
        }
    }
}
