/*
 * Hosts the chat tool window's three screens (chat, chat list and settings) as cards of one
 * CardLayout, and switches between them through the ChatRoot methods. Every switch goes through
 * showScreen, which keeps the current screen and one previous screen, so showPrevious can step
 * back a single level. Message entry points route into the chat panel, first opening a new chat
 * when another screen is showing. Only the chat panel is disposed with this view.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.EditorUtils
import java.awt.CardLayout
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel

class ChatWebView(
    val project: Project
) : JPanel(), ChatRoot, Disposable {
    /**
     * Always yields null, so this view names no component to receive focus.
     */
    val preferredFocusedComponent: () -> JComponent? = { null }

    private val settingsPanel = ChatSettingsPanel(project, this)
    private val chatPanel = ChatPanel(project, this)
    private val chatListPanel = ChatListPanel(project, this)
    private val cardLayout = CardLayout()

    private var displayedScreen: ChatContext? = null
    /**
     * Only one level of history is kept: after CHAT, then SETTINGS, then showPrevious, the
     * previous screen becomes SETTINGS, so a second showPrevious returns to settings rather than
     * stepping further back.
     */
    private var previousDisplayedScreen: ChatContext? = null

    init {
        layout = cardLayout

        add(chatPanel, ChatContext.CHAT.panelId)
        add(chatListPanel, ChatContext.CHAT_LIST.panelId)
        add(settingsPanel, ChatContext.SETTINGS.panelId)

        // Starting on CHAT leaves previousDisplayedScreen null, so showPrevious from here falls
        // back to CHAT_LIST.
        showScreen(ChatContext.CHAT)

        settingsPanel.populate()
    }

    override fun showPrevious() {
        // Read before showScreen overwrites displayedScreen; the font size is refreshed only when
        // leaving settings for the chat screen.
        val wasSettings = displayedScreen == ChatContext.SETTINGS
        showScreen(previousDisplayedScreen ?: ChatContext.CHAT_LIST)
        if (displayedScreen == ChatContext.CHAT && wasSettings) {
            chatPanel.updateFontSize()
        }
    }

    override fun showChat() = showChat(project.service<ChatHistoryService>().selectedChat.id)

    override fun showSettings() {
        settingsPanel.populate()
        showScreen(ChatContext.SETTINGS)
    }

    override fun showChatList() {
        showScreen(ChatContext.CHAT_LIST)
        chatListPanel.fillChats()
    }

    override fun showChat(id: UUID) {
        showScreen(ChatContext.CHAT)
        chatPanel.loadChat(id)
    }

    override fun addChat() {
        showScreen(ChatContext.CHAT)
        chatPanel.loadChat(project.service<ChatHistoryService>().newChat().id)
    }

    /**
     * Records the outgoing screen before switching; invalidate marks the layout as needing
     * revalidation.
     */
    private fun showScreen(context: ChatContext) {
        previousDisplayedScreen = displayedScreen
        displayedScreen = context
        cardLayout.show(this, context.panelId)
        invalidate()
    }

    enum class ChatContext(val panelId: String) {
        CHAT("chatPanel"),
        CHAT_LIST("chatListPanel"),
        SETTINGS("settingsPanel")
    }

    override fun dispose() {
        Disposer.dispose(chatPanel)
    }

    fun sendCommand(command: String, code: String? = null, programmingLanguage: String? = null) {

        // Null when programmingLanguage matches no entry's modelValue; the message is then sent
        // without a language.
        val language = Language.entries.find { it.modelValue == programmingLanguage }

        // An explicit code string is wrapped in a CodeSnippet with an empty string and two zeros;
        // without one, the snippet comes from the editor through EditorUtils.getSnippet.
        return sendMessage(
            "/$command",
            code?.let { CodeSnippet("", 0, 0, it, true) } ?: EditorUtils.getSnippet(
                project,
                false
            ),
            programmingLanguage = language
        )
    }

    fun sendMessage(
        text: String,
        codeSnippet: CodeSnippet? = null,
        metaDown: Boolean = false,
        programmingLanguage: Language? = null
    ) {
        // On any screen other than chat, a fresh chat is created and shown first, so the message
        // goes to the new chat, not to the one selected before.
        if (displayedScreen != ChatContext.CHAT) {
            addChat()
        }
        chatPanel.sendMessage(text, codeSnippet, metaDown, programmingLanguage)
    }

    fun clearHistory() {
        chatPanel.clearHistory()
    }

    fun clearChat() {
        chatPanel.clearChat()
    }
}
