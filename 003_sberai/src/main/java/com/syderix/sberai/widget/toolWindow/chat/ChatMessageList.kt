/*
 * Shows a chat as a vertical list of message groups, each holding a run of consecutive messages
 * from the user or from the bot. Messages enter through addMessage, which reuses or starts the
 * current group held in group. fillMessages rebuilds the whole list from history through clear and
 * addMessage. A delete request from any group runs back through deleteRelatedMessages, which
 * prunes emptied groups and then updates the stored history. The welcome message is hidden by
 * addMessage and shown again by clear.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.ChatRequestService
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.widget.toolWindow.WelcomeMessageBuilder
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class ChatMessageList(val project: Project) : JPanel(VerticalLayout(JBUI.scale(10))) {

    /**
     * Only clear() puts this into the list. The listener below, clear() and addMessage() only toggle its visibility.
     */
    private val welcomeMessage = WelcomeMessageBuilder.build()
    /**
     * Current group that addMessage, updateMessage and refreshGroup act on; init sets it first, so
     * it is initialized before any public call.
     */
    private lateinit var group: MessageGroup

    init {
        background = ChatUtils.MESSAGE_LIST_COLOR
        isOpaque = true
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        // The welcome message stays visible only while the list holds at most one component
        addContainerListener(object : ContainerAdapter() {
            override fun componentRemoved(e: ContainerEvent?) {
                welcomeMessage.isVisible = e?.container?.componentCount ?: 0 <= 1
            }

            override fun componentAdded(e: ContainerEvent?) {
                welcomeMessage.isVisible = e?.container?.componentCount ?: 0 <= 1
            }
        })
        // Starts with an empty, hidden user group; the welcome message is not in the list until
        // clear runs.
        startNewGroup(true)
    }

    /**
     * Every new group starts hidden and is shown only when addMessage puts a message into it, so
     * empty groups take no space; its callback routes a message id to deleteRelatedMessages.
     */
    private fun newGroup(fromUser: Boolean): MessageGroup {
        return MessageGroup(project, this, fromUser) { deleteRelatedMessages(it) }.also {
            it.component.isVisible = false
        }
    }

    /**
     * Scrolls to the last child's bounds; on an empty list nothing happens.
     */
    fun scrollToTheEnd() {
        if (componentCount > 0) {
            (getComponent(componentCount - 1) as? JComponent)?.scrollRectToVisible((getComponent(componentCount - 1) as JComponent).bounds)
        }
    }

    /**
     * Disposes Disposable children before removing them, then leaves the list as the welcome
     * message plus an empty, hidden bot group.
     */
    fun clear() {
        disposeAll(this)
        this.removeAll()
        this.add(welcomeMessage)
        startNewGroup(false)
        // Adding the group made the count 2, so the container listener hid the welcome message;
        // this shows it again.
        welcomeMessage.isVisible = true
    }

    /**
     * Asks every group to drop the messages tied to messageId, removes groups that end up empty,
     * then deletes the same id from the stored history; children that are not groups, such as
     * labels, are skipped.
     */
    private fun deleteRelatedMessages(messageId: String) {
        components.forEach { entity ->
            MessageGroup.from(entity)?.apply {
                deleteRelatedMessages(messageId)
                if (isEmpty()) {
                    this@ChatMessageList.remove(entity)
                }
            }
        }
        revalidate()
        repaint()
        project.service<ChatHistoryService>().deleteMessages(messageId)
    }

    /**
     * Only the current group receives the update; messages in earlier groups are not reached.
     */
    fun updateMessage(message: ChatMessage) {
        group.update(message)
    }

    /**
     * User messages always open a new user group, except that an empty user group, as after init,
     * is reused; bot messages join the current bot group or open one after a user group. Example:
     * user, bot, bot, user gives three groups: [user], [bot, bot], [user].
     */
    fun addMessage(component: ChatMessageComponent, fromUser: Boolean) {
        if (fromUser) {
            if (group.fromUser) {
                if (!group.isEmpty()) startNewGroup(true)
            } else {
                this.startNewGroup(true)
            }
        } else {
            if (group.fromUser) {
                startNewGroup(false)
            }
        }
        // The group may still be hidden from newGroup, so it is shown before the message goes in.
        group.component.isVisible = true
        welcomeMessage.isVisible = false
        group.add(component)
    }

    /**
     * Appends the new group's component at the end of the list, below everything already there.
     */
    private fun startNewGroup(fromUser: Boolean) {
        group = newGroup(fromUser)
        add(group.component)
    }

    fun refreshGroup() {
        group.component.revalidate()
        group.component.repaint()
    }

    /**
     * Applies the size to every message in every group; other children are left as they are.
     */
    fun mapFontSizes(fontSize: Int) {
        components.forEach { component ->
            MessageGroup.from(component)?.apply {
                messages.forEach {
                    it.setFontSize(fontSize)
                }
            }
        }
        revalidate()
        repaint()
    }

    /**
     * Rebuilds the list from history; indexQueueSize counts the bot messages since the last user
     * message and fixes each bot message's position in its run.
     */
    fun fillMessages(messages: List<ChatMessage>) {
        clear()
        var indexQueueSize = 0

        messages.forEachIndexed { index, message ->
            if (message.role == ChatMessage.Role.USER) {
                indexQueueSize = 0
                val userMessage =
                    ChatMessageComponent(
                        project,
                        message,
                        message.code,
                        message.language,
                        message.codeSnippet,
                        context = message.context ?: listOf(),
                    )
                addMessage(userMessage, true)
            } else {
                // Example: for user, bot, bot, bot, user, bot the bot positions are FIRST, MIDDLE,
                // LAST, then ONLY, since a run's first bot is FIRST when another bot follows and
                // ONLY otherwise, and a later bot is LAST when a user message or the end follows.
                var position = ChatRequestService.MessagePosition.MIDDLE
                if (indexQueueSize == 0) {
                    position =
                        if (index != messages.size - 1 && messages[index + 1].role != ChatMessage.Role.USER) {
                            ChatRequestService.MessagePosition.FIRST
                        } else {
                            ChatRequestService.MessagePosition.ONLY
                        }
                } else if (index == messages.size - 1 || messages[index + 1].role == ChatMessage.Role.USER) {
                    position = ChatRequestService.MessagePosition.LAST
                }
                // A bot message without its own snippet borrows the first snippet found among the
                // following bot messages of the same run; the position only feeds the isLast()
                // flag.
                val botMessage =
                    ChatMessageComponent(
                        project,
                        message,
                        message.code,
                        message.language,
                        codeSnippet = message.codeSnippet
                            ?: messages.subList(index + 1, messages.size)
                                .takeWhile { it.role != ChatMessage.Role.USER }
                                .firstOrNull { it.codeSnippet != null }?.codeSnippet,
                        position.isLast(),
                        message.context ?: listOf(),
                    )
                addMessage(botMessage, false)
                indexQueueSize++
            }
        }
        // The font size from settings is applied after all messages exist, since mapFontSizes only
        // reaches components already in the list.
        service<ChatSettingsService>().apply {
            mapFontSizes(settings.fontSize)
        }
        scrollToTheEnd()
    }

    /**
     * The label is a plain child appended after the current group, not a message inside it, so
     * messages still added to that group appear above it.
     */
    fun addResponseCancelledMessage() {
        add(JLabel("Response was cancelled. Try generating the response or submit another question.").apply {
            foreground = JBColor(0xC94F4F, 0xC94F4F)
        })
        scrollToTheEnd()
    }

    /**
     * Replaces the last child, whatever it is, with a red error label.
     */
    fun addErrorMessage() {
        // Drop the last component before showing the error
        remove(components.size - 1)

        add(JLabel("The generation has been interrupted for some reason").apply {
            foreground = JBColor(0xC94F4F, 0xC94F4F)
        })
        scrollToTheEnd()
    }

    /**
     * Recursion stops at a Disposable, which is left to dispose its own children; any other
     * container is searched further.
     */
    private fun disposeAll(c: Container) {
        c.components.forEach {
            if (it is Disposable) {
                Disposer.dispose(it)
            } else if (it is Container) {
                disposeAll(it)
            }
        }
    }
}
