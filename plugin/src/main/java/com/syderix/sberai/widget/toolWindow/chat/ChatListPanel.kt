/*
 * Shows saved chat history as a vertical list of item panels in a scrolling tab with a
 * clear-history toolbar action. A CollectionListModel holds the ChatHistoryItem values, and its
 * data listener mirrors each added, removed or changed interval into chatList by index, so the
 * model order and the panel order must stay aligned. reloadChatsAsync loads history on a pooled
 * thread and applies it on the EDT through fillChats, which then copies state and unread flags
 * from the open chat tabs. ChatListener events update matching panels later on the EDT. Renames
 * and exports go to AgentHistoryService for agent chats and to ChatStorageService for the rest.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.CollectionListModel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.agent.services.AgentChatInfo
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.service.chat.storage.ChatStorageService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemPanel
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListener
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.util.UUID
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class ChatListPanel(val project: Project, private val root: ChatRoot) :
  BorderLayoutPanel(), Disposable {

  /**
   * Source of truth for the list; every change to it is turned into panel changes by the listener
   * set up in init.
   */
  private val model = CollectionListModel<ChatHistoryItem>()

  val modelItems: List<ChatHistoryItem>
    get() = model.items

  /**
   * Recomputed on each access by filtering chatList's children, so lookups through it scan every
   * panel.
   */
  private val items: List<ChatListItemPanel>
    get() = chatList.components.filterIsInstance<ChatListItemPanel>()

  private val chatList = JPanel(VerticalLayout(JBUI.scale(8))).apply {
    isOpaque = true
    border = JBUI.Borders.empty(10, 6, 6, 6)
  }

  /**
   * Set before the pooled task starts and cleared on the EDT once it ends, so a call made while a
   * load is pending returns without starting another.
   */
  private var reloadInFlight = false

  init {
    val clearHistoryAction = DumbAwareAction(
      telemetryDataProvider("chat_window.history.deleted"),
      TellaVanBundle.lazy("giga.code.chat.clear.history.action"),
      icon = TellaVanIcons.delete,
    ) { clearHistory(it) }
    addToTop(
      ToolbarPanel(
        TellaVanBundle.message("giga.code.chat.history.tab.title"),
        root,
        false,
        0,
        listOf(clearHistoryAction),
      ),
    )

    JBScrollPane(chatList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).let {
      it.border = JBUI.Borders.empty(6)
      addToCenter(it)
    }

    model.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent) {
        // Panels are appended at the end, which keeps index alignment for the appends that
        // fillChats makes after clearing the model.
        for (i in e.index0..e.index1) {
          chatList.add(createChatPanel(model.getElementAt(i)))
        }
        chatList.validate()
      }

      override fun intervalRemoved(e: ListDataEvent) {
        // Removes from the highest index down so earlier removals do not shift later ones; an
        // interval of 2..4 removes 4, then 3, then 2.
        for (i in e.index1 downTo e.index0) {
          chatList.remove(i)
        }
        chatList.validate()
        chatList.repaint()
      }

      override fun contentsChanged(e: ListDataEvent) {
        // A changed interval is rebuilt by dropping its panels and creating fresh ones from the
        // model's current elements.
        for (i in e.index1 downTo e.index0) {
          chatList.remove(i)
        }
        for (i in e.index0..e.index1) {
          chatList.add(createChatPanel(model.getElementAt(i)))
        }
        chatList.validate()
        chatList.repaint()
      }
    })

    ChatListener.subscribe(project, this, object : ChatListener {
      // Swing components are touched, so the work is posted to the EDT; an id with no panel is
      // ignored by the safe call.
      override fun changed(id: UUID, hasUnreadMessages: Boolean) = invokeLater {
        findItem(id)?.run {
          updateHasUnreadMessages(hasUnreadMessages)
          if (Feature.FIRST_MESSAGE_SUMMARY.isEnabled()) {
            // Taken from the open tab whose currentChatId matches; null when no tab shows the
            // chat, and the label then stays as it is.
            val chatNamesById = getChatNameById(id)
            chatNamesById?.let {
              updateLabelChatName(chatNamesById)
            }
          }
        }
      }

      override fun stateChanged(id: UUID, state: ChatListItemState) = invokeLater {
        findItem(id)?.run {
          updateState(state)
        }
      }
    })
  }

  fun reloadChatsAsync() {
    if (reloadInFlight) return
    reloadInFlight = true
    ApplicationManager.getApplication().executeOnPooledThread {
      // Failures are logged and yield null, as does a disposed project, so the current list is
      // left untouched.
      val chats = if (!project.isDisposed) {
        runCatching { ChatDataSnapshot.loadChats(project) }
          .onFailure { Logger.getInstance(ChatListPanel::class.java).warn("Failed to reload chats", it) }
          .getOrNull()
      } else {
        null
      }
      invokeLater {
        reloadInFlight = false
        // Checked again because the project may be disposed while the load runs.
        if (chats != null && !project.isDisposed) {
          fillChats(chats)
        }
      }
    }
  }

  fun fillChats(allChats: List<ChatHistoryItem>) {
    // Fires a removed event, then an added one, so every panel is rebuilt from allChats.
    model.removeAll()
    model.add(allChats)

    // Runs after the rebuild so that the new panels exist; open chats with no panel in the list
    // are skipped.
    root.chatTabs.allChats.flatMap { it.getChatPanelInfos() }
      .forEach {
        with(findItem(it.id)) {
          this?.updateState(it.state)
          this?.updateHasUnreadMessages(it.hasUnreadMessages)
        }
      }
    repaint()
  }

  private fun findItem(id: UUID) = items.find { it.chat.id == id }

  private fun handleDelete(chat: ChatHistoryItem) {
    // The model event removes the panel; root.deleteChat then deletes the chat itself.
    model.remove(chat)
    root.deleteChat(chat.id)
  }

  /**
   * Создает панель чата со всеми коллбеками (клик, переименование, экспорт, удаление).
   */
  private fun createChatPanel(chat: ChatHistoryItem): ChatListItemPanel {
    // The item keeps the name it was built with, so the name after each rename is kept here.
    var name = chat.name
    // Callbacks in order: delete, click, export, rename. Renaming "A" to "B" passes "A" as the old
    // name and then stores "B"; a blank name changes nothing.
    return ChatListItemPanel(
    chat,
    { handleDelete(chat) },
    {
      root.showChat(chat)
      TelemetryData("chat_window.history.chat.clicked")
    },
    { exportChatFromHistory(it) },
    { newName -> titleRenameInHistory(newName, name, chat); if (newName.isNotBlank()) name = newName })
  }

  private fun titleRenameInHistory(newName: String, name: String, chat: ChatHistoryItem) {
    // Blank or unchanged names are dropped, so nothing is saved and no tab is updated.
    if (newName.isNotBlank() && newName != name) {
      renameChatInHistory(chat.id, newName)
      SwingUtilities.invokeLater {
        // Every open tab currently showing this chat gets the new name and toolbar.
        val allChatsById = root.chatTabs.allChats.filter { it.currentChatId == chat.id }
        allChatsById.forEach { it.updateChatNameAndToolbar(newName) }
      }
    }
  }

  private fun findAgentChatById(id: UUID): AgentChatInfo? {
    return project.service<AgentHistoryService>()
      .agentChats
      .firstOrNull { it.id == id }
  }

  private fun getChatNameById(id: UUID): String? {
    return root.chatTabs.allChats.find { it.currentChatId == id }?.chatName
  }

  private fun renameChatInHistory(id: UUID, newName: String) {
    // A chat counts as an agent chat only if its id appears in agentChats; if its state cannot be
    // loaded, the rename is skipped without notice.
    val agentChat = findAgentChatById(id)

    if (agentChat != null) {
      val agentHistoryService = project.service<AgentHistoryService>()
      val agentChatState = agentHistoryService.loadState(id) ?: return

      project.service<AgentHistoryService>().saveState(
        agentChatState.copy(chatName = newName)
      )
    } else {
      val chatStorage = project.service<ChatStorageService>().getChat(id)

      chatStorage.updateName(newName)
    }
  }

  /**
   * Экспортирует чат из истории.
   */
  private fun exportChatFromHistory(chat: ChatHistoryItem) {
    // Uses the same agent-or-storage split as renaming; a missing agent state means nothing is
    // exported.
    val agentChat = findAgentChatById(chat.id)

    if (agentChat != null) {
      val agentHistoryService = project.service<AgentHistoryService>()
      val agentChatState = agentHistoryService.loadState(chat.id) ?: return
      ChatUtils.export(agentChatState)
    } else {
      val chatStorage = project.service<ChatStorageService>().getChat(chat.id)

      ChatUtils.export(chatStorage.chat)
    }
  }

  /**
   * Nothing to release here; the panel is passed as the parent to ChatListener.subscribe.
   */
  override fun dispose() {}

  private fun clearHistory(e: AnActionEvent) {
    // Open chats are deleted through root first, then both stores are wiped, and finally the model
    // is emptied, which removes every panel.
    modelItems.forEach { root.deleteChat(it.id) }

    project.service<ChatStorageService>().deleteAll()

    project.service<AgentHistoryService>().deleteAllAgentChats()

    fillChats(emptyList())
  }
}
