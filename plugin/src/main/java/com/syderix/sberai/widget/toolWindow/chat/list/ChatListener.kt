package com.syderix.sberai.widget.toolWindow.chat.list

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.UUID

/**
 * Project-level events about a chat's unread flag and list state, shown by the chat list.
 */
interface ChatListener {
    fun changed(id: UUID, hasUnreadMessages: Boolean)

    fun stateChanged(id: UUID, state: ChatListItemState)

    companion object {
        @Topic.ProjectLevel
        val TOPIC: Topic<ChatListener> = Topic.create("Giga Code Chat Topic", ChatListener::class.java)

        /** The subscription ends when disposable is disposed. */
        fun subscribe(project: Project, disposable: Disposable, listener: ChatListener) {
            project.messageBus.connect(disposable).subscribe(TOPIC, listener)
        }
    }
}
