package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Remembers which chats were open in tabs, and which one was selected, between sessions.
 */
@Service(Service.Level.PROJECT)
@State(name = "com.syderix.sberai.widget.toolWindow.chat.tabs", storages = [Storage("\$WORKSPACE_FILE\$")])
class ChatTabsService : PersistentStateComponent<ChatTabsService.State> {
    @Volatile
    private var state: State? = null

    data class State(
        var openChatIds: MutableList<String> = mutableListOf(),
        var selectedChatId: String? = null,
    )

    /** The saved tabs, or null when none were saved. */
    fun load(): State? = state

    fun save(state: State) {
        this.state = state
    }

    override fun getState(): State? = state

    override fun loadState(state: State) {
        this.state = state
    }
}
