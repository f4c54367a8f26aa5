/*
 * Contract that a chat tab implements: building its panels, sending, interrupting and loading
 * messages, and reporting state such as idleness, unread messages and the current chat id.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import kotlinx.coroutines.Job
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel

interface ChatContentPanel {

    fun component(): JPanel
    fun bottomPanel(): JPanel
    fun sendMessage(input: ChatInputParameters): Job?
    fun interrupt(messageId: UUID)
    fun clear()
    fun loadChat(chatId: UUID): Job
    fun isIdle(): Boolean
    fun updateChatName(name: String)
    fun getChatName(): String
    fun updateFontSize(fontSize: Int)
    fun isWelcomePanelVisible(): Boolean
    fun getUserInputs(): List<String>
    fun getCurrentChatId(): UUID
    fun exportChat()
    fun isEmpty(): Boolean
    fun resetUnreadMessages()
    fun hasUnreadMessages(): Boolean
    fun onModeSelected(mode: ChatMode)
    fun executeIfStagedCheckpoint(): Boolean
    fun setUserPlanMode(planMode: Boolean)

    /**
     * Optional features default to off: there is no preferred focus target and no sticky
     * components, and without a message queue enqueueMessage does nothing and the count stays 0.
     */
    fun getPreferredFocusedComponent(): JComponent? = null

    fun stickyComponents(): List<JComponent> = emptyList()

    fun supportsMessageQueue(): Boolean = false

    fun enqueueMessage(input: ChatInputParameters) {}

    fun queuedMessageCount(): Int = 0
}
