/*
 * Sends one message through an AgentPanel, opens it for editing with a mouse press, and sends a
 * new text with Enter. It then waits for the answer and checks that the chat holds only the edited
 * question. The UI steps run on the event dispatch thread, and the waits run outside it.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.util.ui.UIUtil
import com.syderix.sberai.Standin
import com.syderix.sberai.agent.Message
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.agent.component.message.UserMessageComponent
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.UUID
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

/** A sent message opens, on a click, in the completing input; Enter sends the edited text in its place. */
class MessageEditInputPanelTest {
    @Test
    fun `a clicked user message is edited and sent again`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        val panel = AgentPanel(project, {})
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "First question"))
        Standin.await("answer") { panel.isIdle().takeIf { it } }

        SwingUtilities.invokeAndWait {
            // The press goes to the message's rounded panel, which should open a
            // MessageEditInputPanel holding the sent text.
            val message = UIUtil.findComponentsOfType(panel, UserMessageComponent::class.java).single().roundedPanel
            message.dispatchEvent(MouseEvent(message, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1))
            val edit = UIUtil.findComponentsOfType(panel, MessageEditInputPanel::class.java).single()
            assertEquals("First question", edit.getText())
            val field = UIUtil.findComponentsOfType(edit, ChatInputTextFieldWithCompletion::class.java).single()
            // addNotify creates the field's editor, which the key event below is delivered to.
            field.addNotify()
            field.setText("Second question")
            val content = field.editor!!.contentComponent
            // Headless, nothing owns the focus, so the key goes to the editor's listeners directly.
            val enter = KeyEvent(content, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')
            content.keyListeners.forEach { it.keyPressed(enter) }
        }
        // Waits for an assistant message while the panel is idle, so the answer to the edit is
        // complete.
        Standin.await("edited answer") { panel.store.state.chatState.messages.lastOrNull { it is Message.AssistantMessage }?.takeIf { panel.isIdle() } }
        // Only one user message is left, so the edit replaced the first question rather than
        // adding a second.
        assertEquals(listOf("Second question"), panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().map { it.rawText })
    }
}
