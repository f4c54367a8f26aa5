/*
 * Builds the header of the chat tool window. Factory functions turn an icon, a lazily resolved
 * tooltip and a telemetry event id into dumb-aware actions with 25x25 icons. ToolbarPanel wraps
 * those actions in 28x28 buttons with rounded backgrounds and lays them out: an optional back
 * button on the left, the title in the center and a right-aligned row of actions. Its title setter
 * keeps the shown label, its shortened text and the tooltip in step.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.SizedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider
import com.syderix.sberai.widget.common.EditableLabel
import com.syderix.sberai.widget.settings.showTellaVanSettings

import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.util.function.Supplier

import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.SwingConstants

private const val CHAT_TOOLBAR_PLACE = "Chat toolbar"

/**
 * Fills the whole button rectangle as a rounded rectangle instead of the default button
 * background.
 */
internal fun roundedActionButtonLook(): ActionButtonLook = object : ActionButtonLook() {
    override fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {
        // Paints on a copy of the Graphics so the antialiasing hint and colour do not leak into
        // later painting. The finally block disposes the copy even if the fill throws.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            // The corner arc is scaled by JBUI so the rounding looks the same on HiDPI screens.
            val arc = JBUI.scale(16)
            g2.fillRoundRect(rect.x, rect.y, rect.width, rect.height, arc, arc)
        } finally {
            g2.dispose()
        }
    }
}

internal fun settingsToolbarAction(): AnAction = toolbarAction(
    icon = TellaVanIcons.settings,
    text = TellaVanBundle.lazy("giga.code.chat.settings.button.tooltip"),
    telemetryEventId = "chat_window.settings.opened",
) {
    showTellaVanSettings()
}

internal fun createToolbarActions(webView: ChatWebView): List<AnAction> = buildList {
    add(
        toolbarAction(
            icon = TellaVanIcons.add,
            text = TellaVanBundle.lazy("giga.code.chat.settings.new.chat.button.tooltip"),
            telemetryEventId = "chat_window.chat.new_chat",
        ) { webView.addChat() }.apply {
            // The new-chat button reuses whatever shortcut the IDE binds to the "NewElement"
            // action. The shortcut works only while focus is inside the given webView.
            registerCustomShortcutSet(
                ActionManager.getInstance().getAction("NewElement").shortcutSet,
                webView,
            )
        }
    )
    add(
        toolbarAction(
            icon = TellaVanIcons.clock,
            text = TellaVanBundle.lazy("giga.code.chat.settings.saved.chats.button.tooltip"),
            telemetryEventId = "chat_window.history.opened",
        ) { webView.showChatList() }
    )
    // Opens the Settings dialog at the page whose display name comes from the bundle message.
    add(
        toolbarAction(
            icon = TellaVanIcons.mcp,
            text = TellaVanBundle.lazy("giga.code.chat.settings.mcp.button.tooltip"),
            telemetryEventId = "chat_window.mcp_settings.opened",
        ) { ShowSettingsUtil.getInstance().showSettingsDialog(webView.project, TellaVanBundle.message("giga.code.mcp.configurable")) }
    )
    add(settingsToolbarAction())
}

/**
 * Every toolbar action goes through here, so all of them are dumb-aware, report their telemetry
 * event id and show the icon resized to 25x25.
 */
private fun toolbarAction(
    icon: Icon,
    text: Supplier<String>,
    telemetryEventId: String,
    actionPerformed: (AnActionEvent) -> Unit,
): AnAction = DumbAwareAction(
    telemetryDataProvider = telemetryDataProvider(telemetryEventId),
    text = text,
    icon = SizedIcon(icon, 25, 25),
    actionPerformed = actionPerformed,
)

/**
 * Header of a chat screen: a back button (when [root] is given), the title (renamable when the
 * screen is a chat listed in the history) and the action buttons on the right. Titles longer than
 * [maxTitleLength] (when positive) are shortened with an ellipsis.
 */
class ToolbarPanel(
    title: String,
    root: ChatRoot? = null,
    isListedInHistory: Boolean = true,
    private val maxTitleLength: Int = 0,
    historyItems: List<AnAction> = emptyList(),
    onChangeTitle: (String) -> Unit = {},
) : BorderLayoutPanel() {
    // Exactly one of editableTitle and plainTitle is non-null, chosen by isListedInHistory. Only
    // the editable label passes renames on to onChangeTitle.
    private val editableTitle = if (isListedInHistory) EditableLabel(title, SwingConstants.LEFT, onRename = { onChangeTitle(it) }) else null
    private val plainTitle = if (isListedInHistory) null else JBLabel(title)

    // The property keeps the full text. The labels show the shortened text, and the tooltip shows
    // the full text.
    var title: String = title
        set(value) {
            field = value
            val shown = shorten(value)
            editableTitle?.setText(shown)
            plainTitle?.text = shown
            toolTipText = value
        }

    init {
        border = JBUI.Borders.empty(4, 6)
        // The back button is added only when a root is given. It returns that root to its previous
        // screen.
        root?.let { chatRoot ->
            addToLeft(actionButton(toolbarAction(TellaVanIcons.back, TellaVanBundle.lazy("giga.code.signin.page.waiting.back"), "chat_window.back") {
                chatRoot.showPrevious()
            }))
        }
        // The !! cannot fail because exactly one of the two labels was created.
        addToCenter(editableTitle ?: plainTitle!!)
        // History items come first. The built-in chat actions are appended only when the root is a
        // ChatWebView.
        val actions = historyItems + if (root is ChatWebView) createToolbarActions(root) else emptyList()
        addToRight(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            isOpaque = false
            actions.forEach { add(actionButton(it)) }
        })
        // Reassigning the title runs the setter, so the first shown label is already shortened and
        // the tooltip is set. The property initializer alone does not call the setter.
        this.title = title
    }

    // A zero or negative maxTitleLength disables shortening. Otherwise a suffix length of 0 puts
    // the ellipsis at the very end of the text.
    private fun shorten(text: String): String =
        if (maxTitleLength > 0) StringUtil.shortenTextWithEllipsis(text, maxTitleLength, 0) else text

    private fun actionButton(action: AnAction): ActionButton =
        ActionButton(action, action.getTemplatePresentation().clone(), CHAT_TOOLBAR_PLACE, JBUI.size(28, 28)).apply {
            look = roundedActionButtonLook()
        }
}
