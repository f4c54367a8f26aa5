/*
 * Declares navigation actions for chat screens; the toolbar calls settings, new chat and chat
 * list.
 */
package com.syderix.sberai.widget.toolWindow.chat

import java.util.UUID

interface ChatRoot {
    fun showSettings()

    fun addChat()
    fun showChat()
    fun showChat(id: UUID)
    fun showChatList()
    fun showPrevious()
}
