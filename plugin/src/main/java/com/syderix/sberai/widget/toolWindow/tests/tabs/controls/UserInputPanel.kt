/*
 * A prompt entry panel in which a text area and a send button share one Action. That action trims
 * the text, passes non-blank input to handler, records it in the history and clears the area. It
 * is enabled only while the session is not busy and has reached the PRESENTED state, and session
 * listeners re-check this. History navigation goes through PromptHistoryUtils and replaces the
 * text with the previous or next entry.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ui.DocumentAdapter
import com.syderix.sberai.service.generation.tests.UserInputHistory
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.event.DocumentEvent

class UserInputPanel(
    val session: AbstractSession,
    val handler: (query: String) -> Unit = {},
): JPanel(BorderLayout()) {
    // Written by sendAction and read by the PromptHistory callbacks below.
    private val userInputHistory = UserInputHistory(15)

    private val sendAction: Action = object: AbstractAction(null, TellaVanIcons.send!!) {
        override fun actionPerformed(e: ActionEvent) {
            // Input that is only whitespace becomes null, so handler is not called and nothing is
            // recorded, but the area is still cleared.
            val query = userInput.text.trim().takeIf { it.isNotEmpty() }

            if (query != null) {
                handler(query)
                userInputHistory.add(query)
            }
            userInput.text = ""
        }
    }

    internal val userInput: JTextArea = JTextArea().apply {
        // The menu shortcut mask plus Enter runs the same action as the button, while plain Enter
        // still inserts a newline.
        inputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx),
            SEND,
        )
        actionMap.put(SEND, sendAction)
    }

    private val sendButton: RoundedButton = RoundedButton(TellaVanIcons.send).apply {
        // Because the button is bound to the action, disabling sendAction also disables it.
        action = sendAction
    }

    init {
        session.addOnBusyChangedListener { updateSendAction() }
        session.addOnStateChangedListener { updateSendAction() }

        minimumSize = Dimension(100, 30)

        val scrollPane = JScrollPane(userInput)

        userInput.document.addDocumentListener(object: DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // The width is kept and the height follows the text up to 200 px, after which the
                // pane scrolls.
                scrollPane.preferredSize = Dimension(scrollPane.preferredSize.width, minOf(200, userInput.preferredSize.height))
            }
        })
        scrollPane.border = BorderFactory.createEmptyBorder()

        add(scrollPane, BorderLayout.CENTER)
        add(
            JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                add(sendButton)
            },
            BorderLayout.EAST,
        )

        // Sets the enabled state before any session event arrives.
        updateSendAction()

        PromptHistoryUtils.set(
            userInput,
            object : PromptHistory {
                override fun previous() {
                    // A null entry clears the text.
                    userInput.text = userInputHistory.previous() ?: ""
                }

                override fun next() {
                    userInput.text = userInputHistory.next() ?: ""
                }
            },
        )
    }

    private fun updateSendAction() {
        // PRESENTED and any state ordered after it allow sending.
        sendAction.isEnabled = !session.isBusy && session.state >= AbstractSession.State.PRESENTED
    }

    companion object {
        /**
         * Links the input-map entry to the action-map entry.
         */
        private const val SEND = "sendUserInput"
    }
}
