/*
 * Shows a chat as a vertical stack of user-request and assistant-response components, each tagged
 * with a pair UUID. addOrUpdate looks at the last component's kind and pair id to decide whether
 * to append a user entry, refresh its request, or open and update an assistant entry. Assistant
 * entries are MessageComponent wrappers, recognised through MessageComponent.tryFrom. At most one
 * user message is tracked as being edited. Sending an edit removes that pair and everything after
 * it from both the panel and storage, then calls onSendMessage.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.service.chat.storage.ChatStorage
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Container
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.JPanel

class ChatMessageList(
    val project: Project,
    val storageGetter: () -> ChatStorage,
    private val onSendMessage: (text: String, contextFiles: List<ContextFile>) -> Unit = { _, _ -> },
    private val onChange: () -> Unit = {},
    private val onRetry: () -> Unit = {}
) : JPanel(VerticalLayout(JBUI.scale(6))) {

    // Calls storageGetter on every access, so deletions go to whatever storage it returns at that
    // moment.
    private val storage
        get() = storageGetter()

    // Holds the pair whose user message is in edit mode, or null when none is; it is cleared by
    // clear and by sending an edit.
    private var currentlyEditingPairId: UUID? = null

    init {
        isOpaque = true
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }

    fun clear() {
        ChatUtils.disposeTree(this)
        removeAll()
        currentlyEditingPairId = null
        onChange()
    }

    // Example: an empty list and pair A with no response adds a user entry. A again with a
    // response adds an assistant entry after it and fills it in. Later calls for A only update
    // that assistant entry. onChange runs in finally, even if an update throws.
    fun addOrUpdate(pair: ChatPair) {
        try {
            if (lastPairId != pair.id) {
                addUserMessage(pair.id)
            } else if (pair.response == null) {
                findUserMessageComponent(pair.id)?.updateRequest(pair.request)
            }
            if (pair.response != null) {
                // Creates the assistant entry only once, on the first response after the user
                // entry.
                if (isLastComponentUserMessage) {
                    addAssistantMessage(pair.id)
                }
                assistantMessages.lastOrNull()?.update(pair)
            }
        } finally {
            onChange()
        }
    }

    // When the last entry is a user message, creates its assistant entry so the block has a
    // target. On an empty list, or one with no assistant entries, the block never runs.
    private fun ensureNotFromUser(block: (MessageComponent) -> Unit) {
        if (lastPairId != null) {
            if (isLastComponentUserMessage) {
                addAssistantMessage(lastPairId!!)
            }
        }
        assistantMessages.lastOrNull()?.also(block)
    }

    // The return only passes Unit through; finally still notifies onChange afterwards.
    fun addResponseCancelledMessage() {
        try {
            return ensureNotFromUser {
                it.addResponseCancelledMessage()
            }
        } finally {
            onChange()
        }
    }

    fun addErrorMessage(e: Throwable) {
        try {
            return ensureNotFromUser {
                it.addErrorMessage(e)
            }
        } finally {
            onChange()
        }
    }

    // Does not call onChange, unlike the adders above.
    fun removeLastError() {
        assistantMessages.lastOrNull()?.removeLastError()
    }

    private fun addUserMessage(id: UUID): AskUserMessageComponent {
        val c = AskUserMessageComponent(
            id,
            storageGetter,
            project,
            onEditSend = { text, contextFiles ->
                quickEditSend(id, text, contextFiles)
            },
            onEnterEditMode = {
                enterEditMode(id)
            }
        )
        add(c)
        return c
    }

    /**
     * Быстрая отправка сообщения из режима редактирования:
     * удаляет все сообщения, начиная с редактируемого, и отправляет новый запрос.
     */
    private fun quickEditSend(pairId: UUID, text: String, contextFiles: List<ContextFile>) {
        // Cleared before deletion so that a later exitCurrentEditMode does not look up a removed
        // component.
        currentlyEditingPairId = null
        deleteMessagesFrom(pairId)
        onSendMessage.invoke(text, contextFiles)
        send("chat_window.message.sent.edited")
    }

    /**
     * Входит в режим редактирования для указанного pairId.
     * Проверяет блокировку приложения и выходит из режима редактирования другого сообщения.
     */
    private fun enterEditMode(pairId: UUID): Boolean {
        // Re-entering the same pair skips the exit step and the event. Both paths return false
        // while AppSettingsService reports the app as blocked.
        if (currentlyEditingPairId == pairId) return !AppSettingsService.getInstance().isBlocked
        exitCurrentEditMode()
        currentlyEditingPairId = pairId
        send("chat_window.message.edit")
        return !AppSettingsService.getInstance().isBlocked
    }

    // Asks the previous user entry, if it is still present, to leave edit mode.
    private fun exitCurrentEditMode() {
        currentlyEditingPairId?.let { pairId ->
            findUserMessageComponent(pairId)?.exitEditMode()
        }
        currentlyEditingPairId = null
    }


    private fun addAssistantMessage(id: UUID): MessageComponent {
        val cm = MessageComponent(
            id,
            storageGetter,
            project,
            onRetry
        )

        add(cm.component)
        return cm
    }

    // Relays out and repaints only the last component, not the whole list.
    fun refreshLast() {
        components.lastOrNull()?.apply {
            revalidate()
            repaint()
        }
    }

    fun setFontSizes(fontSize: Int) {
        components.forEach {
            MessageComponent.tryFrom(it)?.setFontSizes(fontSize)
        }
        revalidate()
        repaint()
    }

    // Rebuilt from the live children on every read; the order follows the panel.
    private val assistantMessages
        get() = components.mapNotNull { MessageComponent.tryFrom(it) }

    val error
        get() = assistantMessages.lastOrNull()?.error

    // The pair id of the last component of either kind; null when the list is empty or the last
    // child is not recognised.
    private val lastPairId: UUID?
        get() = components.lastOrNull()?.let {
            if (it is AskUserMessageComponent) it.pairId
            else MessageComponent.tryFrom(it)?.pairId
        }

    /**
     * Проверяет, является ли последний компонент сообщением пользователя.
     */
    private val isLastComponentUserMessage: Boolean
        get() = components.lastOrNull() is AskUserMessageComponent

    /**
     * Находит AskUserMessageComponent по pairId.
     */
    private fun findUserMessageComponent(pairId: UUID): AskUserMessageComponent? {
        return components.filterIsInstance<AskUserMessageComponent>().find { it.pairId == pairId }
    }

    /**
     * Удаляет все сообщения (и пользовательские, и ассистентские) начиная с указанного pairId.
     */
    private fun deleteMessagesFrom(pairId: UUID) {
        // Works on a snapshot of the children, taken before any removals.
        val allComponents = components.toList()
        var startFound = false

        for (comp in allComponents) {
            val compPairId = when (comp) {
                is AskUserMessageComponent -> comp.pairId
                else -> MessageComponent.tryFrom(comp)?.pairId
            }

            // From the first match on, every later component is removed whatever its pair id. For
            // example, [U1, A1, U2, A2, U3] deleted from pair 2 leaves U1, A1.
            if (compPairId == pairId) {
                startFound = true
            }

            if (startFound) {
                remove(comp)
                // Disposable children go through Disposer; other containers are handed to
                // ChatUtils.disposeTree.
                if (comp is Disposable) {
                    Disposer.dispose(comp)
                } else if (comp is Container) {
                    ChatUtils.disposeTree(comp as Container)
                }
            }
        }

        revalidate()
        repaint()

        // Storage is trimmed from the same pair only after the UI removal and repaint.
        storage.deleteMessagesFrom(pairId)
    }
}
