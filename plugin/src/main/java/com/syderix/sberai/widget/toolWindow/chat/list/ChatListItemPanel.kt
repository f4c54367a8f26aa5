/*
 * Renders one chat-history entry as a rounded, clickable card. The card has an editable name on
 * top, a status line below it, and rename, export and delete buttons on the right that start
 * hidden and are shown through hover listeners. The status line is rebuilt from the chat's date
 * plus two pieces of mutable state: the current ChatListItemState and an unread flag. The state
 * and unread updates rebuild the line only when the value changes. Every public update asserts it
 * runs on the event dispatch thread. Construction wires the listeners, lays out the grid, and
 * finally applies the chat's initial state and unread flag.
 */
package com.syderix.sberai.widget.toolWindow.chat.list

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.text.DateFormatUtil
import com.intellij.util.ui.EDT
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider
import com.syderix.sberai.widget.common.EditableLabel
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.chat.ChatHistoryItem
import com.syderix.sberai.widget.toolWindow.chat.roundedActionButtonLook
import com.syderix.sberai.widget.toolWindow.chat.tabs.toIcon
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.visibleOnHoverMouseListener
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.time.ZoneId
import javax.swing.JPanel

private const val CHAT_HISTORY_PLACE = "Chat history"

class ChatListItemPanel(
  val chat: ChatHistoryItem,
  onDelete: (ChatHistoryItem) -> Unit,
  onClick: () -> TelemetryData,
  onExport: ((ChatHistoryItem) -> Unit)? = null,
  onRename: ((String) -> Unit)? = null,
) : RoundedPanel(
  layout = GridBagLayout(),
  radius = 16,
  borderInsets = JBUI.insets(8, 8),
  backgroundColor = UIUtils.textInputBackground,
  hoverBackgroundColor = UIUtils.cardHoverBackground,
  borderColor = UIUtils.userMessageBorder,
  borderThickness = 1,
  enableInteractiveEffects = true,
  onClick = onClick
) {
  /**
   * Status line under the name. Its icon and text are overwritten by updateSmallLabel during init,
   * so the icon set here is replaced before the card is shown.
   */
  private val smallLabel = JBLabel("").also {
    it.border = JBUI.Borders.empty(6, 0, 0, 0);
    it.foreground = ChatUtils.BACK_BUTTON_BACKGROUND_COLOR;
    it.font = TellaVanStyle.fonts.small;
    it.icon = TellaVanIcons.accepted;
  }


  /**
   * Editing is started by the rename button through switchToEditMode. The edited name is passed to
   * onRename when one was given.
   */
  private val nameLabel: EditableLabel =
    EditableLabel(chat.name, 2, onRename = onRename, backgroundColor = UIUtils.textInputBackground)

  /**
   * List order matters: addActionButtons puts indices 0 and 1 (rename, export) before a spacer and
   * index 2 (delete) after it. Each action becomes a hidden 24x24 button.
   */
  private val actionButtons: List<ActionButton> = buildList {
    val renameAction = DumbAwareAction(
      telemetryDataProvider("chat_window.chat.rename"),
      TellaVanBundle.lazy("giga.code.chat.toolbar.actions.rename.button.tooltip"),
      icon = TellaVanIcons.edit,
      actionPerformed = {
        nameLabel.switchToEditMode()
      },
    )
    add(renameAction)
    val exportAction = DumbAwareAction(
      telemetryDataProvider("chat_window.chat.export"),
      TellaVanBundle.lazy("giga.code.chat.settings.export.chat.button.tooltip"),
      icon = TellaVanIcons.fileDownload,
      actionPerformed = {
        onExport?.invoke(chat)
      },
    )
    add(exportAction)
    val deleteAction = DumbAwareAction(
      telemetryDataProvider("chat_window.history.chat.deleted"),
      TellaVanBundle.lazy("giga.code.chat.settings.delete.chat.button.tooltip"),
      icon = TellaVanIcons.delete,
      actionPerformed = {
        onDelete(chat)
      },
    )
    add(deleteAction)
  }.map { action ->
    ActionButton(
      action,
      action.getTemplatePresentation().clone(),
      CHAT_HISTORY_PLACE,
      JBUI.size(24, 24)
    ).apply {
      border = JBUI.Borders.empty()
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      look = roundedActionButtonLook()
      isVisible = false
    }
  }

  /**
   * Read by updateSmallLabel, so it must be set before that method first runs. The init block
   * guarantees this by calling updateState before updateHasUnreadMessages.
   */
  lateinit var state: ChatListItemState
    private set

  var hasUnreadMessages = false
    private set

  init {
    setupHoverListeners(actionButtons)
    addMouseListenersForButtons(actionButtons)
    val buttonsPanel = NonOpaquePanel(FlowLayout(FlowLayout.RIGHT, 4, 0))
    addActionButtons(buttonsPanel, actionButtons)

    add(
      nameLabel, GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        gridwidth = 1
        gridheight = 1
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.LINE_START
        // The name column takes the spare width. The button column has weightx 0.0, so it keeps
        // its preferred size.
        weightx = 9.0
      })
    add(
      smallLabel, GridBagConstraints().apply {
        this.gridx = 0
        this.gridy = 1
        this.gridwidth = 1
        this.gridheight = 1
        this.fill = GridBagConstraints.HORIZONTAL
        this.anchor = GridBagConstraints.LINE_START
        this.weightx = 1.0
      })

    // The buttons sit at the bottom of an inner panel, which is pinned to the right edge of a
    // padded outer panel. The outer panel fills a cell spanning both grid rows.
    val right = BorderLayoutPanel().apply {
      border = JBUI.Borders.empty(4)
      isOpaque = false
    }.also { panel ->
      BorderLayoutPanel().also {
        it.isOpaque = false
        it.addToBottom(buttonsPanel)
      }.apply {
        panel.addToRight(this)
      }
    }

    add(
      right, GridBagConstraints().also {
        it.gridx = 1
        it.gridy = 0
        it.gridwidth = 1
        it.gridheight = 2
        it.fill = GridBagConstraints.NONE
        it.anchor = GridBagConstraints.CENTER
        it.weightx = 0.0
      })

    updateState(chat.state)
    // Must stay after updateState. If the unread flag changed first, updateSmallLabel would read
    // the uninitialized state and throw.
    updateHasUnreadMessages(chat.hasUnreadMessages)
  }

  fun updateLabelChatName(name: String) {
    EDT.assertIsEdt()
    // Compares against chat.name rather than the label's current text.
    if (name != chat.name) {
      nameLabel.setText(name)
    }
  }

  fun updateState(state: ChatListItemState) {
    EDT.assertIsEdt()
    // On the first call, from init, state is uninitialized, so the status line is always built
    // once during construction.
    if (!::state.isInitialized || (this.state != state)) {
      this.state = state
      updateSmallLabel()
    }
  }

  fun updateHasUnreadMessages(value: Boolean) {
    EDT.assertIsEdt()
    if (hasUnreadMessages != value) {
      hasUnreadMessages = value
      updateSmallLabel()
    }
  }


  /**
   * Example: THINKING gives the thinking message, then " · ", then the pretty date. READY without
   * unread messages shows only the date. Any state with unread messages also gets the message
   * prefix.
   */
  private fun updateSmallLabel() {
    // The local date-time is interpreted in the system zone and turned into epoch milliseconds for
    // formatPrettyDate.
    val date = chat.date.atZone(ZoneId.systemDefault()).toInstant()
    val prettyDate = DateFormatUtil.formatPrettyDate(date.toEpochMilli())
    smallLabel.icon = state.toIcon(hasUnreadMessages)
    smallLabel.text = buildString {
      if (state == ChatListItemState.THINKING || hasUnreadMessages) {
        append(TellaVanBundle.message(state.messageId))
        append(" ·");
        append(" ")
      }
      append(prettyDate)
    }
  }

  // Hovering one button keeps the other buttons visible as well
  private fun setupHoverListeners(actionButtons: List<ActionButton>) {
    // The button at index 1, for example, gets a listener that also covers the buttons at indices
    // 0 and 2.
    actionButtons.forEachIndexed { i, button ->
      button.addMouseListener(
        visibleOnHoverMouseListener(button, *actionButtons.filterIndexed { idx, _ -> idx != i }.toTypedArray())
      )
    }
  }


  private fun addMouseListenersForButtons(actionButtons: List<ActionButton>) {
    // The card gets one listener per button, so moving over the card itself can reveal the
    // buttons, which start hidden.
    actionButtons.forEach { button ->
      addMouseListener(button.visibleOnHoverMouseListener())
    }
  }

  // The first two buttons, then a spacer, then the third button
  private fun addActionButtons(rightPanel: JPanel, actionButtons: List<ActionButton>) {
    actionButtons.filterIndexed { idx, _ -> idx in 0..1 }.forEach(rightPanel::add)
    rightPanel.add(NonOpaquePanel().apply {
      // Fixed 8x24 gap that separates delete from rename and export.
      preferredSize = JBUI.size(8, 24)
    })
    actionButtons.filterIndexed { idx, _ -> idx == 2 }.forEach(rightPanel::add)
  }
}
