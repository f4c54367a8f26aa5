/*
 * Builds the chat-history view: a toolbar on top and a scrollable column of rounded cards below,
 * one card per date period, each listing that period's chats. fillChats rebuilds the whole column,
 * either from a given list or from ChatHistoryService. For each period it calls fillDateGroup,
 * which adds one card whose rows open a chat when clicked or delete it. Deleting a chat rebuilds
 * the column from the remaining in-memory list rather than reloading the service. The toolbar
 * buttons hand settings, new-chat and back actions to ChatRoot.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.border.TitledBorder

class ChatListPanel(
    val project: Project,
    private val root: ChatRoot
) : JPanel(BorderLayout()) {
    /**
     * Column holding one RoundedPanel per date group, spaced 10 scaled pixels apart; fillChats
     * empties it and refills it on every call.
     */
    private val chatList = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        background = ChatUtils.MESSAGE_LIST_COLOR
        isOpaque = true
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    }
    private val chatScrollPane = JBScrollPane(
        chatList,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    )

    init {
        add(buildToolbar(), BorderLayout.NORTH)
        chatScrollPane.border = JBUI.Borders.empty()
        add(chatScrollPane)
        fillChats()
    }

    fun fillChats(chats: List<Chat>? = null) {
        // Disposable children are disposed before removal so their dispose logic runs; removeAll
        // alone would only detach them.
        chatList.components.filterIsInstance<Disposable>().forEach(Disposer::dispose)
        chatList.removeAll()
        // A null argument, the default, reloads from the project's ChatHistoryService; an explicit
        // list, even an empty one, is shown exactly as given.
        val selectedChats = chats ?: project.getService(ChatHistoryService::class.java).chats


        // Trimming happens before grouping, so every row reads the trimmed message lists.
        selectedChats.forEach(Chat::trimMessagesIfNeeded)
        // Sorting before groupBy sets the card order, because groupBy keeps keys in first-seen
        // order. With chats dated today, today and yesterday, the today card is added first, and
        // rows inside each card stay newest first. The third argument is the whole list, not just
        // the group, sorted by last message time with message-less chats last; it is used only to
        // rebuild after a delete.
        selectedChats.sortedByDescending(Chat::date).groupBy { ChatUtils.datePeriod(it.date) }
            .forEach { (date, chats) -> fillDateGroup(date, chats, selectedChats.sortedByDescending { it.messages.lastOrNull()?.time }) }


        repaint()
    }

    /**
     * Adds one titled card for a date period. Every chat must have at least one message, since
     * first() and last() throw on an empty list.
     */
    private fun fillDateGroup(date: String, chats: List<Chat>, selectedChats: List<Chat>) {
        val datePanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(8, 2, 2, 2), date, TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.BELOW_TOP, Font(font.fontName, Font.BOLD, 14)
            )
            isOpaque = false
            background = ChatUtils.USER_BACKGROUND_COLOR
        }
        var separatorCounter = 0

        chats.forEach { chat ->
            val separator = JSeparator(SwingConstants.HORIZONTAL)
            // Clicking the row asks ChatRoot to open that chat by its id.
            val contentPanel = JPanel(BorderLayout()).apply {
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        root.showChat(chat.id)
                    }

                })
                background = ChatUtils.USER_BACKGROUND_COLOR
                border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            }
            val deleteButton = RoundedButton(TellaVanIcons.delete).apply {
                toolTipText = DELETE_CHAT_BUTTON_TIP
                // Deletes through the service, then rebuilds from selectedChats minus this chat
                // instead of reloading the service, so a list passed in by a caller keeps its
                // filtering.
                addActionListener {
                    val service = project.getService(ChatHistoryService::class.java)
                    service.deleteChat(chat.id)
                    fillChats(
                        selectedChats.filter{
                            it.id != chat.id
                        }
                    )
                }
            }
            // The first message becomes the bold question and the last becomes the answer; a chat
            // with a single message shows the same text twice.
            val question =
                JLabel(chat.messages.first().text).apply { font = Font(font.fontName, Font.BOLD, font.size) }
            val answer = JLabel(chat.messages.last().text).apply { border = BorderFactory.createEmptyBorder(0, 0, 0, 35) }

            // Every entry except the first in the group gets a separator on top
            if (separatorCounter++.takeUnless { it == 0 } != null) contentPanel.add(separator, BorderLayout.NORTH)
            contentPanel.add(JPanel(BorderLayout()).apply {
                isOpaque = false
                border = BorderFactory.createEmptyBorder(8, 0, 4, 0)
                add(question)
            }, BorderLayout.CENTER)
            // AFTER_LINE_ENDS puts the delete button at the line end, beside the question.
            contentPanel.add(deleteButton, BorderLayout.AFTER_LINE_ENDS)
            contentPanel.add(answer, BorderLayout.SOUTH)

            datePanel.add(contentPanel)
        }

        chatList.add(RoundedPanel(datePanel))
    }

    private fun buildToolbar(): JComponent {
        val panel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        }
        val settingsButton =
            RoundedButton(TellaVanIcons.settings).apply {
                toolTipText = SETTINGS_BUTTON_TIP
                addActionListener {
                    root.showSettings()
                }
            }
        val addButton = RoundedButton(TellaVanIcons.add).apply {
            toolTipText = NEW_CHAT_BUTTON_TIP
            addActionListener {
                root.addChat()
            }
        }
        val backButton = RoundedButton(TellaVanIcons.undoLeft).apply {
            toolTipText = BACK_TO_LAST_CHAT_BUTTON_TIP
            addActionListener {
                root.showChat()
            }
        }

        // This panel is added without a constraint, so it takes BorderLayout's center and
        // right-aligns the back and new-chat buttons.
        panel.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            add(backButton)
            add(addButton)
        })

        panel.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            val logo = JLabel(TellaVanIcons.logo).apply {
                border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            }
            // The settings button appears only when at least one of the two chat features is
            // enabled; the logo is added after it either way.
            if(Feature.Type.CHAT_COMMANDS.isEnabled || Feature.Type.CHAT_BETA.isEnabled){
                add(settingsButton)
            }
            add(logo)

        }, BorderLayout.WEST)
        return panel
    }

    companion object {
        const val DELETE_CHAT_BUTTON_TIP = "Delete chat"
        const val NEW_CHAT_BUTTON_TIP = "New chat"
        const val BACK_TO_LAST_CHAT_BUTTON_TIP = "Back to last chat"
        const val SETTINGS_BUTTON_TIP = "Chat settings"
    }
}
