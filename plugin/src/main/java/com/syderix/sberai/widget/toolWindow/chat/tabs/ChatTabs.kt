/*
 * Manages a tab strip where each tab holds a ChatPanel, keeps tab titles and icons in line with
 * chat events, and publishes the selected tab's chat id to CurrentChat. A project ChatListener
 * subscription, which ends when this object is disposed, refreshes the icons. init restores the
 * saved tabs, while showChat, deleteChat and closeCurrentTab change them later. close writes the
 * open ids and the selection to ChatTabsService before it disposes each panel and then this
 * object.
 */
package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.tabs.TabInfo
import com.syderix.sberai.widget.toolWindow.chat.ChatHistoryItem
import com.syderix.sberai.widget.toolWindow.chat.ChatPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatRoot
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListener
import java.util.UUID
import javax.swing.JComponent

/**
 * The open chats of the chat window, one [ChatPanel] per tab. Always keeps at least one tab, and
 * saves the open chats through [ChatTabsService] when closed; only chats found in the history are
 * reopened.
 */
class ChatTabs(private val project: Project, private val root: ChatRoot) : AbstractChatTabs(), Disposable {

    val selectedChat: ChatPanel? get() = selectedInfo?.component as? ChatPanel

    /**
     * Tabs whose component is not a ChatPanel are skipped here.
     */
    val allChats: List<ChatPanel> get() = tabs.mapNotNull { it.component as? ChatPanel }

    val preferredFocusedComponent: JComponent? get() = selectedChat?.getPreferredFocusedComponent()

    init {
        ChatListener.subscribe(project, this, object : ChatListener {
            // Icon refreshes touch Swing tab state, so they are posted to the EDT with
            // invokeLater.
            override fun changed(id: UUID, hasUnreadMessages: Boolean) = invokeLater { refreshIcons(id) }
            override fun stateChanged(id: UUID, state: ChatListItemState) = invokeLater { refreshIcons(id, state) }
        })
    }

    /** Reopens the saved tabs that still have a chat; opens an empty chat when none is left. */
    fun init(chats: List<ChatHistoryItem>, savedTabs: ChatTabsService.State?, onTabsRestored: () -> Unit) {
        val byId = chats.associateBy { it.id.toString() }
        val restored = savedTabs?.openChatIds.orEmpty().mapNotNull { byId[it] }
        if (restored.isEmpty()) {
            addChat()
            onTabsRestored()
            return
        }
        // Counts down once per loaded chat, so onTabsRestored fires once, after the last restored
        // chat reports loaded. With three restored chats, the third callback brings pending to 0.
        var pending = restored.size
        restored.forEach { chat ->
            openChat(chat) {
                if (--pending == 0) onTabsRestored()
            }
        }
        // Selection happens right after the tabs are added, without waiting for the chats to load.
        // A null or unknown selectedChatId falls back to the first tab, which exists because
        // restored is not empty.
        val selected = tabs.firstOrNull { (it.component as ChatPanel).currentChatId.toString() == savedTabs?.selectedChatId }
        select(selected ?: tabs.first())
    }

    fun addChat() {
        val panel = createPanel()
        select(addPanel(panel))
    }

    /** Selects the tab showing [chat], opening it in a new tab first if needed. */
    fun showChat(chat: ChatHistoryItem, onChatLoaded: () -> Unit) {
        // Reuses an open tab with the same chat id instead of adding a duplicate, and calls
        // onChatLoaded at once.
        val open = tabs.firstOrNull { (it.component as ChatPanel).currentChatId == chat.id }
        if (open != null) {
            select(open)
            onChatLoaded()
            return
        }
        select(openChat(chat, onChatLoaded))
    }

    /** Closes every tab showing the chat [id]. */
    fun deleteChat(id: UUID) {
        tabs.filter { (it.component as ChatPanel).currentChatId == id }.forEach { closeTab(it) }
    }

    fun closeCurrentTab() {
        selectedInfo?.let { closeTab(it) }
    }

    fun updateFontSize() {
        allChats.forEach { it.updateFontSize() }
    }

    /** Saves the open chats and releases every tab. */
    fun close() {
        // Saved before the panels are disposed, because the ids and the selection are read from
        // the live panels.
        project.service<ChatTabsService>().save(
            ChatTabsService.State(
                openChatIds = allChats.map { it.currentChatId.toString() }.toMutableList(),
                selectedChatId = selectedChat?.currentChatId?.toString(),
            )
        )
        tabs.forEach { Disposer.dispose(it.component as ChatPanel) }
        // Removes the project's entry, so CurrentChat.get returns null after close.
        CurrentChat.set(project, null)
        Disposer.dispose(this)
    }

    /**
     * Left empty because close does the teardown; disposing this only ends the listener
     * subscription registered with this as parent.
     */
    override fun dispose() {}

    override fun onSelectionChanged(info: TabInfo?) {
        // With no selected tab, info is null and CurrentChat is cleared for the project.
        val panel = info?.component as? ChatPanel
        CurrentChat.set(project, panel?.currentChatId)
        panel?.onTabActivated()
    }

    private fun openChat(chat: ChatHistoryItem, onChatLoaded: () -> Unit): TabInfo {
        val panel = createPanel()
        val info = addPanel(panel)
        // The history name replaces the panel's chatName that addPanel set, before the chat has
        // loaded.
        info.text = chat.name
        refreshTab(info)
        panel.loadChat(chat.id, chat.mode, onChatLoaded)
        return info
    }

    /**
     * The callback gets a chat id and title and retitles every tab showing that id. It sets
     * CurrentChat again only when the selected tab shows that id.
     */
    private fun createPanel(): ChatPanel = ChatPanel(project, root) { id, title ->
        tabs.filter { (it.component as ChatPanel).currentChatId == id }.forEach {
            it.text = title
            refreshTab(it)
        }
        if (selectedChat?.currentChatId == id) CurrentChat.set(project, id)
    }

    private fun addPanel(panel: ChatPanel): TabInfo {
        val info = TabInfo(panel).setText(panel.chatName)
        addTab(info)
        return info
    }

    private fun closeTab(info: TabInfo) {
        removeTab(info)
        Disposer.dispose(info.component as ChatPanel)
        // Closing the last tab adds and selects a fresh empty chat through addChat.
        if (tabs.isEmpty()) addChat()
    }

    private fun refreshIcons(id: UUID, state: ChatListItemState? = null) {
        tabs.filter { (it.component as ChatPanel).currentChatId == id }.forEach { info ->
            val panel = info.component as ChatPanel
            // When the event carries no state, the state is looked up in the panel's infos for
            // this id, with READY as the fallback. The unread flag is always read from the panel,
            // never from the event.
            val panelState = state ?: panel.getChatPanelInfos().firstOrNull { it.id == id }?.state ?: ChatListItemState.READY
            info.icon = panelState.toIcon(panel.hasUnreadMessages())
            refreshTab(info)
        }
    }
}
