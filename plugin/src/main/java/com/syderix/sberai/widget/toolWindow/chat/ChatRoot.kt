/*
 * Navigation contract for chat screens: add, list, show, go back, delete, show tips, and expose
 * the chat tabs.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.widget.toolWindow.chat.tabs.ChatTabs
import java.util.UUID

interface ChatRoot {
    fun addChat()
    fun showChatList()
    fun showChat(chat: ChatHistoryItem)
    fun showChat()
    fun showPrevious()
    fun deleteChat(id: UUID)

    fun showTips()

    val chatTabs: ChatTabs
}
