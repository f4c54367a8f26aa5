package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.impl.TabLabel
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState

import java.awt.BorderLayout

import javax.swing.Icon

/**
 * Resolves the tab via TAB_INFO_DATA_KEY, falling back to the currently selected tab of [tabs].
 */
fun DataContext.getTabInfo(tabs: AbstractChatTabs? = null): TabInfo? {
    return getData(AbstractChatTabs.TAB_INFO_DATA_KEY) ?: tabs?.selectedInfo
}

/**
 * Returns an icon only while thinking or when there are unread messages; null otherwise.
 */
fun ChatListItemState.toIcon(hasUnreadMessages: Boolean): Icon? {
    return if (this == ChatListItemState.THINKING || hasUnreadMessages) {
        this.icon
    } else {
        null
    }
}

internal fun TabLabel.keepCloseButtonVisible() {
    // Moves the "East" close button back inside the label bounds when it overflows.
    val border = layout as? BorderLayout ?: return
    val close = border.getLayoutComponent(BorderLayout.EAST) ?: return
    if (!close.isVisible || close.width <= 0) return

    val theMostRightX = width - insets.right
    if (close.x + close.width <= theMostRightX) return

    // Example: width 100, right inset 4, close width 16 puts close at x 80. The clamp stops it
    // starting left of the left inset.
    val closeX = (theMostRightX - close.width).coerceAtLeast(insets.left)
    close.setBounds(closeX, close.y, close.width, close.height)

    // Prevent title from visually pushing into the pinned close area.
    val center = border.getLayoutComponent(BorderLayout.CENTER) ?: return
    // The zero floor stops the title width going negative when the close button ends up left of
    // the title.
    val maxWidth = (closeX - center.x).coerceAtLeast(0)
    if (center.width > maxWidth) {
        center.setBounds(center.x, center.y, maxWidth, center.height)
    }
}
