/*
 * Builds the chat toolbar from icon buttons that forward clicks to the ChatRoot or to the export
 * and clear callbacks, doing no work themselves. Two right-aligned rows sit in a BorderLayout, the
 * logo row on the west and the action row in the center. Which buttons appear is decided once, at
 * construction, from dev mode and feature flags.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class ChatToolbarPanel(
    root: ChatRoot,
    onExport: () -> Unit,
    onClear: () -> Unit
) : JPanel(BorderLayout()) {
    init {
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)

        // Always created, but added below only when a chat feature flag is on.
        val settingsButton = RoundedButton(TellaVanIcons.settings).apply {
            toolTipText = "Chat settings"
            addActionListener { root.showSettings() }
        }

        val addButton = RoundedButton(TellaVanIcons.add).apply {
            toolTipText = "New chat"
            addActionListener { root.addChat() }
        }

        val exportChatButton = RoundedButton(TellaVanIcons.fileDownload).apply {
            toolTipText = "Export chat"
            addActionListener { onExport() }
        }

        val clearChatButton = RoundedButton(TellaVanIcons.delete).apply {
            toolTipText = "Clear chat"
            addActionListener { onClear() }
        }

        val moreButton = RoundedButton(TellaVanIcons.menu).apply {
            toolTipText = "Saved chats"
            addActionListener { root.showChatList() }
        }

        // Added without a constraint, so BorderLayout puts this row in the center; export appears
        // only in dev mode.
        JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            add(addButton)
            if (DevModeProvider.isDevMode()) {
                add(exportChatButton)
            }
            add(clearChatButton)
            add(moreButton)
            this@ChatToolbarPanel.add(this)
        }
        // When enabled, settings sits left of the logo in the west row.
        JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            if (Feature.CHAT_COMMANDS.isEnabled() || Feature.CHAT_BETA.isEnabled()) {
                add(settingsButton)
            }
            add(JLabel(TellaVanIcons.logo).apply {
                border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            })
            this@ChatToolbarPanel.add(this, BorderLayout.WEST)
        }
    }
}
