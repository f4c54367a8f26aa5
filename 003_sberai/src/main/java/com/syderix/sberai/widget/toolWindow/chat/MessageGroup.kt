/*
 * Builds one rounded chat bubble for a single sender, holding one or more ChatMessageComponent
 * entries in a vertical panel. The header shows the sender name and a time label that re-reads the
 * first message's time whenever it is painted or measured; user groups also get a delete button
 * that reports the first message's id. Assistant groups get a copy, like and dislike bar that
 * always acts on the last message. The bubble is tagged with its MessageGroup through the GROUP
 * client property, so from() can recover groups from the owner's children; this is how the whole
 * conversation is gathered for logging. Reaction state is stored on the last ChatMessage, and
 * updateReactions redraws the thumb icons after each add or toggle.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.model.ChatLoggingMessage
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.chat.ChatActionEvent
import com.syderix.sberai.service.logging.model.event.chat.ChatReactionEvent
import com.syderix.sberai.service.logging.session.ChatCallEventService
import com.syderix.sberai.service.logging.session.ChatCallEventService.ChatCallEventEnum
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * fromUser picks the background colour and the header contents, and decides whether the reaction
 * bar is built at all.
 */
class MessageGroup(
    val project: Project,
    private val owner: ChatMessageList,
    val fromUser: Boolean,
    val onDelete: (messageId: String) -> Unit = {}
) {
    private val myColor = if (fromUser) ChatUtils.USER_BACKGROUND_COLOR else ChatUtils.ASSISTANT_BACKGROUND_COLOR
    val component = RoundedPanel(radius = 8, color = myColor).apply {
        // Without this tag, from() returns null for this bubble, and its messages drop out of
        // every group's chatMessages and logging history.
        putClientProperty(GROUP, this@MessageGroup)
    }
    private val messagePanel = JPanel(VerticalLayout(0)).apply {
        isOpaque = false
    }
    // The like and dislike buttons are fields because updateReactions restyles them later. User
    // groups never place them on screen, but their icons are still updated.
    private val likeButton = RoundedButton(color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = "Like message"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                like()
            }
        })
    }
    private val dislikeButton = RoundedButton(color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = "Dislike message"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                dislike()
            }
        })
    }

    // This block must stay below the button declarations, because buildReactions reads likeButton
    // and dislikeButton, and those must already be initialised.
    init {
        component.add(buildHeaderPanel(), BorderLayout.NORTH)
        component.add(messagePanel, BorderLayout.CENTER)
        if (!fromUser) {
            component.add(buildReactions(), BorderLayout.SOUTH)
        }
    }

    val isEmpty get() = messagePanel.componentCount == 0

    // Reactions and copy use the last message, while the header time and delete use the first. For
    // a group holding A then B, liking rates B and deleting reports A's id.
    private val message get() = messages.lastOrNull()?.message
    // When the group is empty, reading gives NONE and writing does nothing.
    private var reaction
        get() = message?.reaction ?: ChatMessage.Reaction.NONE
        set(value) {
            message?.reaction = value
        }

    // Only ChatMessageComponent children count, and the list is rebuilt on every access.
    val messages get() = messagePanel.components.filterIsInstance<ChatMessageComponent>()

    // Walks the owner's children in order and flattens every tagged group's messages, so the
    // result is the whole conversation, not just this group.
    private val chatMessages: List<ChatMessage>
        get() = owner.components.flatMap { from(it)?.messages?.map { it.message } ?: emptyList() }
    // Messages whose toLoggingMessage returns null are left out of the history.
    private val loggingMessageHistory: List<ChatLoggingMessage>
        get() = chatMessages.mapNotNull { it.toLoggingMessage() }

    fun add(component: ChatMessageComponent) {
        messagePanel.add(component)
        // Adding changes which message is last, so the icons must be redrawn to show the new last
        // message's reaction.
        updateReactions()
    }

    fun update(message: ChatMessage) {
        // Re-shows the bubble before updating. Only the first component with a matching id is
        // changed, and nothing happens if none matches. The reaction icons are not refreshed here.
        component.isVisible = true
        messages.firstOrNull { it.message.id == message.id }?.let {
            it.updateMessage(message.text)
            it.updateCode(message.code)
        }
    }

    fun deleteRelatedMessages(messageId: String) {
        // A message is removed if it has this id or replies to it. getComponents returns a copy of
        // the array, so removing children inside the loop does not disturb the iteration.
        messagePanel.components.forEach { entity ->
            if (entity is ChatMessageComponent && (entity.message.id == messageId || entity.replyToId == messageId)) {
                messagePanel.remove(entity)
                Disposer.dispose(entity)
            }
        }
    }

    private fun buildHeaderPanel(): JPanel {
        val senderInfoPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0)).apply {
            border = JBUI.Borders.emptyBottom(8)
            isOpaque = false
            if (!fromUser) {
                add(JLabel(TellaVanIcons.chatMessage).apply {
                    preferredSize = Dimension(16, 16)
                })
                add(Box.createHorizontalStrut(JBUI.scale(8)))
            }

            add(JLabel(if (fromUser) "You" else "TellaVan").apply {
                font = Font(font.fontName, Font.BOLD, font.size)
            })
            add(Box.createHorizontalStrut(JBUI.scale(6)))
            add(object : JLabel() {
                init {
                    font = Font(font.fontName, Font.PLAIN, font.size)
                }

                // Keeps the label in sync with the time of the group's first message on every read
                override fun getText(): String {
                    // With no messages the label text becomes empty.
                    val newTime = messages.firstOrNull()?.message?.time?.formatTime() ?: ""
                    // The text is assigned only when it differs, so repeated reads leave an
                    // unchanged label alone.
                    if (super.getText() != newTime) {
                        text = newTime
                    }
                    return super.getText()
                }
            })
        }
        return JPanel(BorderLayout()).apply {
            border = JBUI.Borders.emptyRight(2)
            isOpaque = false
            add(senderInfoPanel, BorderLayout.WEST)
            if (fromUser) {
                add(RoundedButton(
                    icon = TellaVanIcons.delete,
                    color = ChatUtils.USER_BACKGROUND_COLOR
                ).apply {
                    toolTipText = "Delete message"
                    addActionListener {
                        // A delete click on an empty group is ignored.
                        val message = messages.firstOrNull()?.message ?: return@addActionListener
                        onDelete(message.id ?: "")
                    }
                }, BorderLayout.EAST)
            }
        }
    }

    private fun copyToClipboard() {
        // Acts on the last message and does nothing for an empty group.
        val message = message ?: return
        val clipText: String = message.rawContent ?: ""
        val linesCount: Int = StringUtils.countLines(clipText)
        ChatCallEventService.increment(ChatCallEventEnum.COPY_LINES, linesCount)
        ChatCallEventService.increment(ChatCallEventEnum.COPY_QUANTITY)
        // For the text "ab\ncd", COPY_CHARS grows by 5 and COPY_QUANTITY by 1.
        ChatCallEventService.increment(ChatCallEventEnum.COPY_CHARS, clipText.length)
        message.copyCount++
        ChatUtils.copyToClipboard(clipText)
        ChatActionEvent(ChatActionEvent.Type.COPY, UserUtils.getUserName(), message.id ?: "", loggingMessageHistory)
            .let { LoggingService.getInstance().log(it) }
    }

    private fun like() {
        toggleReaction(ChatMessage.Reaction.LIKE)
    }

    private fun dislike() {
        toggleReaction(ChatMessage.Reaction.DISLIKE)
    }

    private fun toggleReaction(reaction: ChatMessage.Reaction) {
        val message = message ?: return
        // Clicking the active reaction clears it to NONE; clicking the other one replaces it. For
        // example, a message at LIKE goes to NONE on a LIKE click, or to DISLIKE on a DISLIKE
        // click.
        val messageRated = message.reaction != reaction
        message.reaction = if (messageRated) reaction else ChatMessage.Reaction.NONE
        // The event carries the clicked reaction, not the resulting one. The history is read after
        // the line above has already changed the reaction.
        val loggingEvent = ChatReactionEvent(message.id ?: "", loggingMessageHistory, reaction)
        // The counter grows on every click, including clicks that clear a reaction.
        when (reaction) {
            ChatMessage.Reaction.DISLIKE -> ChatCallEventService.increment(ChatCallEventEnum.DISLIKE_QUANTITY)
            ChatMessage.Reaction.LIKE -> ChatCallEventService.increment(ChatCallEventEnum.LIKE_QUANTITY)

            else -> {}
        }
        // The chat dump is sent on every toggle, whether the reaction was set or cleared.
        ChatUtils.sendChatDumpEvent(chatMessages)
        // A ChatReactionEvent is logged only when a reaction was set. For example, LIKE clicked on
        // an already liked message logs nothing here.
        if (messageRated) {
            LoggingService.getInstance().log(loggingEvent)
        }
        updateReactions()
        // Marks the chat history service as modified after the reaction change.
        project.getService(ChatHistoryService::class.java).markModified()
    }

    private fun buildReactions(): JPanel {
        val defaultButton = RoundedButton(icon = TellaVanIcons.copy, color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
            toolTipText = "Copy message"
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    copyToClipboard()
                }
            })
        }
        val buttonsPanel = JPanel(HorizontalLayout(JBUI.scale(2))).apply {
            background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
            add(defaultButton, HorizontalLayout.RIGHT)
            add(likeButton, HorizontalLayout.RIGHT)
            add(dislikeButton, HorizontalLayout.RIGHT)
        }
        // At construction the group has no messages yet, so both icons start as outlines.
        updateReactions()
        return JPanel(FlowLayout(FlowLayout.TRAILING, JBUI.scale(8), 0)).apply {
            isOpaque = false
            add(buttonsPanel)
        }
    }

    private fun updateReactions() {
        // Each icon is filled only when the last message holds that reaction; empty groups show
        // both outlines.
        likeButton.icon = if (reaction == ChatMessage.Reaction.LIKE) {
            TellaVanIcons.thumbUpFill
        } else {
            TellaVanIcons.thumbUpOutline
        }
        dislikeButton.icon = if (reaction == ChatMessage.Reaction.DISLIKE) {
            TellaVanIcons.thumbDownFill
        } else {
            TellaVanIcons.thumbDownOutline
        }
        likeButton.repaint()
        dislikeButton.repaint()
    }

    // Today and the day before become "Today" or "Yesterday", and older days use DATE_FORMATTER.
    // For example, yesterday at 14:05 in 24-hour mode gives "Yesterday at 14:05".
    private fun LocalDateTime.formatTime(): String {
        val now = LocalDateTime.now()
        val day = when (this.toLocalDate()) {
            now.toLocalDate() -> "Today"
            now.toLocalDate().minusDays(1) -> "Yesterday"
            else -> format(DATE_FORMATTER)
        }
        // The 12- or 24-hour setting is read on each call, so a settings change shows up the next
        // time the label is read.
        val time = if (service<ChatSettingsService>().settings.useTime12h) {
            format(TIME12_FORMATTER)
        } else {
            format(TIME24_FORMATTER)
        }
        return "$day at $time"
    }

    companion object {
        const val GROUP = "TellaVan.Chat.MessageGroup"

        /**
         * Returns null for components that are not JComponents or that carry no group tag.
         */
        fun from(component: Component) = (component as? JComponent)?.getClientProperty(GROUP) as? MessageGroup
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd LLL").withLocale(Locale.ENGLISH)
        /**
         * HH gives the 0–23 hour, so 2:05 in the afternoon prints as "14:05".
         */
        private val TIME24_FORMATTER = DateTimeFormatter.ofPattern("HH:mm").withLocale(Locale.ENGLISH)
        /**
         * hh is the 1–12 hour, so 12:30 in the afternoon prints as "12:30 PM".
         */
        private val TIME12_FORMATTER = DateTimeFormatter.ofPattern("hh:mm a").withLocale(Locale.ENGLISH)
    }
}
