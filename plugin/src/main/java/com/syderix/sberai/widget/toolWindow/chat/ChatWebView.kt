/*
 * Shows chat tabs, the saved-chat list and a tips panel as cards of one CardLayout, keeping the
 * current screen and the one before it so a back action can step one screen back. Chat operations
 * such as add, show, delete, send and input are routed to ChatTabs, switching to the chat card
 * when needed. Deleting a chat also removes it from the agent history and chat storage services.
 * The constructor fills the list and restores tabs from a snapshot, and disposal closes the tabs.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.service.chat.storage.ChatStorageService
import com.syderix.sberai.util.Language
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.tabs.ChatTabs

import java.awt.CardLayout
import java.awt.LayoutManager
import java.util.UUID

import javax.swing.JComponent
import javax.swing.JPanel

import kotlinx.coroutines.Job

/** Root container switching between chat tabs, chat list and tips panel. */
class ChatWebView(
    val project: Project,
    snapshot: ChatDataSnapshot,
    onTabsRestored: () -> Unit = {},
) : JPanel(CardLayout()), ChatRoot, Disposable {
    override val chatTabs: ChatTabs = ChatTabs(project, this)
    private val tipsPanel = ChatTipsPanel(project, this)
    private val chatListPanel = ChatListPanel(project, this)

    // Stays null until init first calls showScreen. After that it always names the visible card.
    private var displayedScreen: ChatContext? = null

    // Holds only one step of history, so two back actions in a row toggle between the same two
    // screens.
    private var previousDisplayedScreen: ChatContext? = null

    val preferredFocusedComponent: JComponent?
        get() = if (displayedScreen == ChatContext.CHAT) chatTabs.preferredFocusedComponent else null

    init {
        // Ties the chat list panel's lifetime to this view, so disposing the view also disposes
        // the list.
        Disposer.register(this, chatListPanel)

        add(chatTabs, ChatContext.CHAT.panelId)
        add(chatListPanel, ChatContext.CHAT_LIST.panelId)
        add(tipsPanel, ChatContext.TIPS.panelId)

        // This first switch leaves previousDisplayedScreen null, so a back action at this point
        // falls back to the chat list.
        showScreen(ChatContext.CHAT)

        chatListPanel.fillChats(snapshot.chats)

        chatTabs.init(snapshot.chats, snapshot.savedTabs, onTabsRestored)
    }

    // Rejects every layout other than CardLayout, which keeps the cast in getLayout valid.
    override fun setLayout(mgr: LayoutManager?) {
        if (mgr is CardLayout) {
            super.setLayout(mgr)
        } else {
            error("Expected CardLayout!")
        }
    }

    override fun getLayout(): CardLayout = super.getLayout() as CardLayout

    // Example: going from CHAT to CHAT_LIST records CHAT as previous. Back then shows CHAT again
    // and records CHAT_LIST as previous. The font size is refreshed whenever back lands on the
    // chat card.
    override fun showPrevious() {
        showScreen(previousDisplayedScreen ?: ChatContext.CHAT_LIST)
        if (displayedScreen == ChatContext.CHAT) {
            chatTabs.updateFontSize()
        }
    }

    override fun showChat() {
        showScreen(ChatContext.CHAT)
    }

    override fun showChatList() {
        showScreen(ChatContext.CHAT_LIST)
        // The list is reloaded on every opening, so chats saved since the last visit appear.
        chatListPanel.reloadChatsAsync()
    }

    override fun showChat(chat: ChatHistoryItem) {
        chatTabs.showChat(chat) {}
        showScreen(ChatContext.CHAT)
    }

    override fun addChat() {
        chatTabs.addChat()
        showScreen(ChatContext.CHAT)
    }

    override fun deleteChat(id: UUID) {
        chatTabs.deleteChat(id)
        // The tab is closed first, then the chat is removed from agent history, then from storage.
        project.service<AgentHistoryService>().deleteAgentChat(id)
        project.service<ChatStorageService>().delete(id)
    }

    override fun showTips() {
        showScreen(ChatContext.TIPS)
    }

    private fun showScreen(context: ChatContext) {
        // Switching to the card already shown is a no-op. Without this check, previous would be
        // overwritten with the current screen and back would go nowhere.
        if (displayedScreen == context) return

        previousDisplayedScreen = displayedScreen
        displayedScreen = context
        layout.show(this, context.panelId)
        invalidate()
    }

    enum class ChatContext(val panelId: String) {
        CHAT("chatPanel"),
        CHAT_LIST("chatListPanel"),
        TIPS("tipsPanel"),
    }

    override fun dispose() {
        chatTabs.close()
    }

    fun sendMessage(
        text: String,
        codeSnippet: CodeSnippet? = null,
        programmingLanguage: Language? = null,
        mode: ChatMode = ChatMode.ASK,
        withPlanMode: Boolean = false,
    ): Job? {
        // If another card is showing or no chat is selected, a new chat is created and shown
        // first. The call returns null only if there is still no selected chat afterwards.
        if (displayedScreen != ChatContext.CHAT || chatTabs.selectedChat == null) {
            addChat()
        }

        return chatTabs.selectedChat?.sendMessage(
            text,
            codeSnippet,
            programmingLanguage,
            mode = mode,
            withPlanMode = withPlanMode,
        )
    }

    fun setUserInput(text: String, send: Boolean) {
        if (displayedScreen != ChatContext.CHAT || chatTabs.selectedChat == null) {
            addChat()
        }

        chatTabs.selectedChat?.setUserInput(text, send)
    }

    fun clearChat() {
        // Clears only the selected chat. It does nothing when no chat is selected.
        chatTabs.selectedChat?.clear()
    }

    val chatPanel: ChatPanel?
        get() = chatTabs.selectedChat
}
