/*
 * Builds a UI snapshot of the chat list and saved tab state from project services. load calls
 * loadChats first, then the tab service's load, and pairs both results. loadChats turns
 * agent-history chats into history items, adds stored ask chats whose id matches no agent chat,
 * and sorts everything by date, newest first. Agent-mode entries pass only while the agent feature
 * is enabled, and ask-mode entries always pass.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.service.chat.storage.ChatStorageService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.tabs.ChatTabsService

/**
 * Снэпшот данных чата для UI.
 */
data class ChatDataSnapshot(
    val chats: List<ChatHistoryItem>,
    val savedTabs: ChatTabsService.State?,
) {
    companion object {
        fun load(project: Project): ChatDataSnapshot {
            val chats = loadChats(project)
            val tabsState = project.service<ChatTabsService>().load()
            return ChatDataSnapshot(chats, tabsState)
        }

        fun loadChats(project: Project): List<ChatHistoryItem> {
            val askChats = project.service<ChatStorageService>().getAllChats()
            val isAgentFeatureEnabled = Feature.AGENT.isEnabled()
            val agentChats = project.service<AgentHistoryService>().agentChats
                .filter { it.askMode || isAgentFeatureEnabled }
                .map {
                    ChatHistoryItem(
                        it.id,
                        it.name ?: TellaVanBundle.message("giga.code.chat.message.new.chat"),
                        it.date,
                        if (it.askMode) ChatMode.ASK else ChatMode.AGENT,
                        it.state,
                        it.hasUnreadMessages,
                    )
                }

            val agentChatIds = agentChats.map { chat -> chat.id }.toSet()
            // When an id appears in both sources, the agent-history entry is kept, so a chat is
            // listed once.
            val filteredAskChats = askChats.filterNot { agentChatIds.contains(it.id) }
            return (agentChats + filteredAskChats).sortedByDescending { it.date }
        }
    }
}
