/*
 * Shows a line of HTML text whose links open the IDE settings dialog on the Notifications page for
 * the plugin's current project. setText wraps the given markup in html tags, and setFontSize
 * switches the pane to the label font at the given size.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

/**
 * Используется в виджете при необходимости указать путь
 * к настройке уведомлений
 */
internal class SystemNotificationLinkPanel : JPanel(FlowLayout(FlowLayout.LEFT, 0, 4)), HasFont {
    private val textPane: JEditorPane = JEditorPane().apply {
        contentType = "text/html"
        isEditable = false
        isOpaque = false
        // Only ACTIVATED events act, so hovering over a link does nothing. No dialog opens when
        // there is no project or the project is disposed.
        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                val project = PluginUtils.project
                if (project != null && !project.isDisposed) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, "Notifications")
                }
            }
        }
        foreground = UIUtil.getLabelForeground()
        // This makes the pane use the font and foreground set on it instead of the HTML defaults,
        // so setFontSize takes effect.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    }

    init {
        background = UIUtils.panelBackground
        add(textPane)
    }

    fun setText(text: String) {
        // The text is inserted as markup, so callers can include links in it.
        textPane.text = "<html>$text</html>"
    }

    override fun setFontSize(fontSize: Int) {
        textPane.font = UIUtil.getLabelFont().deriveFont(Font.PLAIN, fontSize.toFloat())
    }
}
