/*
 * Keeps a project's chats, the selected chat id and a flag for the one-time legacy import in a
 * State that is loaded lazily from a JSON cache file through CacheFileUtils. Each mutating method
 * edits State in place and then calls markModified, which schedules a delayed write. dispose
 * writes any change still pending. The first getChats call pulls in chats from the project and app
 * legacy history services. newChat and saveChat first evict the oldest unselected chats once
 * MAX_CHATS is reached.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.util.CacheFileUtils
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.TimeUnit

@Service(PROJECT)
class ChatHistoryService(
    private val project: Project,
) : Disposable {

    /**
     * Nothing is read until a method first touches the state; when tryLoadState returns null, an
     * empty State is used.
     */
    private val state: State by lazy { loadState() }
    /**
     * Set by markModified and cleared by saveState; scheduled saves and dispose write only while
     * it is true.
     */
    private var modified = false

    private fun loadState(): State {
        return CacheFileUtils.tryLoadState(project, FILE_NAME, stateTypeRef) ?: State()
    }

    private fun saveState() {
        modified = false
        CacheFileUtils.saveState(project, FILE_NAME, state)
    }

    fun markModified() {
        modified = true
        // Each call schedules its own task. After a burst of calls, the first task to run writes
        // and clears the flag, so the later tasks do nothing unless another change arrived in
        // between.
        AppExecutorUtil.getAppScheduledExecutorService().schedule({
            if (modified) {
                saveState()
            }
        }, SAVE_AFTER_DELAY_SEC, TimeUnit.SECONDS)
    }

    fun newChat(): Chat {
        val chat = Chat()
        removeOldChatsIfLimitExceeded()
        state.chats.add(chat)
        state.selected = chat.id
        markModified()
        return chat
    }

    fun getChats(): List<Chat> {
        if (!state.historyImported) {
            importLegacyHistory()
        }
        // Empty chats, such as one just made by newChat, stay stored but are hidden here.
        return state.chats.filter { it.messages.isNotEmpty() }
    }

    private fun importLegacyHistory() {
        logger.info("Importing legacy project chat history...")
        val projectHistoryImported = try {
            val history = project.service<LegacyProjectChatHistory>()
            addHistory(history.chats, history.state.selected)
            true
        } catch (e: Exception) {
            logger.warn("Failed to import legacy project chat history!", e)
            false
        }

        logger.info("Importing legacy app chat history...")
        val appHistoryImported = try {
            val history = service<LegacyAppChatHistory>()
            addHistory(history.chats, history.state.selected)
            true
        } catch (e: Exception) {
            logger.warn("Failed to import legacy app chat history!", e)
            false
        }
        // Set only when both imports succeed, so a failure retries both on the next getChats call;
        // addHistory then skips chats already present by id.
        state.historyImported = appHistoryImported && projectHistoryImported
    }

    private fun addHistory(
        legacy: List<Chat>,
        selected: UUID?,
    ) {
        logger.info("Importing ${legacy.size} chat(s)...")

        val ids = state.chats.map { it.id }.toMutableSet()
        var imported = 0
        for (chat in legacy) {
            if (ids.add(chat.id)) {
                // Copies the chat and its messages, so the stored list and message objects are not
                // the legacy service's own.
                state.chats += chat.copy(messages = chat.messages.map { it.copy() }.toMutableList())
                ++imported
            }
        }
        // The legacy selection is used only when nothing is selected yet; if that id is not in the
        // list, the first chat is selected instead.
        if (state.selected == null && selected != null) {
            state.chats.firstOrNull { it.id == selected }?.let {
                state.selected = it.id
            }
            if (state.selected == null && state.chats.isNotEmpty()) {
                state.selected = state.chats.first().id
            }
        }
        logger.info("Imported $imported chat(s)")
        if (imported > 0) {
            markModified()
        }
    }

    private fun getChat(chatId: UUID): Chat? =
        state.chats.firstOrNull { it.id == chatId }

    fun getSelectedChat(): Chat {
        return state.getSelectedChat() ?: newChat()
    }

    fun selectChat(id: UUID): Boolean {
        val chat = getChat(id)
        if (chat != null) {
            state.selected = id
            markModified()
        }
        return chat != null
    }

    fun deleteChat(chatId: UUID) {
        if (state.chats.removeIf { it.id == chatId }) {
            markModified()
        }
    }

    fun deleteAllChats() {
        if (state.chats.isNotEmpty()) {
            state.chats.clear()
            markModified()
        }
    }

    fun clearChat(chatId: UUID) {
        val chat = getChat(chatId) ?: return
        if (chat.messages.isNotEmpty()) {
            chat.messages.clear()
            markModified()
        }
    }

    fun saveChat(chat: Chat) {
        val index = state.chats.indexOfFirst { it.id == chat.id }
        if (index > -1) {
            // An existing chat is replaced and its date refreshed. An unknown chat is stored only
            // if a user sent one of its messages, yet markModified runs either way.
            chat.date = LocalDate.now()
            state.chats[index] = chat
        } else if (isNotEmpty(chat)) {
            removeOldChatsIfLimitExceeded()
            state.chats += chat
        }
        markModified()
    }

    fun deleteMessages(messageId: String) {
        var removed = 0
        for (chat in state.chats) {
            // Removes the message and its replies from every chat; removed counts changed chats,
            // not messages.
            if (chat.messages.removeAll { it.id == messageId || it.replyToId == messageId }) {
                ++removed
            }
        }
        if (removed > 0) {
            markModified()
        }
    }

    override fun dispose() {
        if (modified) {
            saveState()
        }
    }

    private fun isNotEmpty(chat: Chat) = chat.messages.any { it.isSentByUser() }

    // Removes the oldest chats, except the selected one, until there is room for a new chat
    private fun removeOldChatsIfLimitExceeded() {
        // Example: with 50 chats and the first one selected, the loop skips the first, removes the
        // second and stops at 49, so one new chat fits.
        val sizeBefore = state.chats.size
        val iter = state.chats.iterator()
        while (state.chats.size >= MAX_CHATS && iter.hasNext()) {
            val chat = iter.next()
            if (chat.id != state.selected) {
                iter.remove()
            }
        }
        if (sizeBefore != state.chats.size) {
            markModified()
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class State(
        var selected: UUID? = null,
        var historyImported: Boolean = false,
        val chats: MutableList<Chat> = mutableListOf(),
    ) {
        @JsonIgnore
        fun getSelectedChat(): Chat? = chats.firstOrNull { it.id == selected }
    }

    companion object {
        const val FILE_NAME = "chat-history.json"
        const val SAVE_AFTER_DELAY_SEC = 15L
        const val MAX_CHATS = 50

        private val logger = Logger.getInstance(ChatHistoryService::class.java)
        private val stateTypeRef = object : TypeReference<State>() {}
    }
}
