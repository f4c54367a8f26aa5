/*
 * Defines the states a chat list item can be in. Each state pairs an icon with a message-bundle
 * key, and the panel's status line prints that message for THINKING or unread chats.
 */
package com.syderix.sberai.widget.toolWindow.chat.list

import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.widget.TellaVanIcons
import javax.swing.Icon

enum class ChatListItemState(val icon: Icon, val messageId: String){
  READY(TellaVanIcons.ready, "giga.code.chat.list.item.state.ready"),
  THINKING(AnimatedIcon.Default(), "giga.code.chat.list.item.state.thinking"),
  ERROR(AllIcons.General.Error, "giga.code.chat.list.item.state.error"),
  AWAITS(TellaVanIcons.questionMark, "giga.code.chat.list.item.state.awaits")
}
