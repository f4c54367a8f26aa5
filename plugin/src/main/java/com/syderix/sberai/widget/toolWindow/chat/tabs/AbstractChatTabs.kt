package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.impl.TabLabel
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState

import java.awt.BorderLayout

import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.JTabbedPane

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

/**
 * A tab strip of chats: keeps each tab's [TabInfo] in step with a Swing tabbed pane.
 */
abstract class AbstractChatTabs : JPanel(BorderLayout()) {
    private val pane = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
    private val infos = mutableListOf<TabInfo>()

    val tabs: List<TabInfo> get() = infos.toList()

    val selectedInfo: TabInfo? get() = infos.getOrNull(pane.selectedIndex)

    init {
        add(pane, BorderLayout.CENTER)
        pane.addChangeListener { onSelectionChanged(selectedInfo) }
    }

    protected abstract fun onSelectionChanged(info: TabInfo?)

    protected fun addTab(info: TabInfo) {
        infos.add(info)
        pane.addTab(info.text, info.icon, info.component, info.tooltipText)
    }

    protected fun removeTab(info: TabInfo) {
        val index = infos.indexOf(info)
        if (index < 0) return
        infos.removeAt(index)
        pane.removeTabAt(index)
    }

    protected fun select(info: TabInfo) {
        val index = infos.indexOf(info)
        if (index >= 0) pane.selectedIndex = index
    }

    /** Shows the current text and icon of [info] on its tab. */
    protected fun refreshTab(info: TabInfo) {
        val index = infos.indexOf(info)
        if (index < 0) return
        pane.setTitleAt(index, info.text)
        pane.setIconAt(index, info.icon)
    }

    companion object {
        val TAB_INFO_DATA_KEY: DataKey<TabInfo> = DataKey.create("TellaVan.ChatTabInfo")
    }
}
