/*
 * Draws one row of the index list: a checkbox and the row's text on the left, a settings button on
 * the right, over a rounded dark fill. Construction fixes a 50px height, builds the inner panel,
 * then pins the preferred height. The nested SearchMessagePanel is an HTML panel whose body is set
 * through updateMessage.
 */
package com.syderix.sberai.widget.toolWindow.context

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.HtmlPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.JPanel

class ContextMessageComponent(
    val project: Project,
    val text: String,
) : JBPanel<ContextMessageComponent>() {
    private val centerPanel: JPanel = JPanel(BorderLayout())

    init {
        isDoubleBuffered = true
        isOpaque = true
        border = JBUI.Borders.empty(10, 10, 10, 0)
        layout = BorderLayout(JBUI.scale(7), 0)
        // Int.MAX_VALUE maximum width lets each row stretch across the list, while the height stays at
        // 50px.
        minimumSize = Dimension(0, 50)
        maximumSize = Dimension(Int.MAX_VALUE, 50)
        buildCenterPanel()
        // This must run after buildCenterPanel, so that the preferred width already reflects the
        // added children. Only the height is forced to 50.
        preferredSize = Dimension(preferredSize.width, 50)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val graphics = (g as Graphics2D).apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        }
        // The panel is opaque, so super fills the full rectangle first. The rounded fill, with
        // 20px corner arcs, is drawn on top of it.
        graphics.color = ASSISTANT_BACKGROUND_COLOR
        graphics.fillRoundRect(0, 0, width - 1, height - 1, 20, 20)
    }

    inner class SearchMessagePanel : HtmlPanel() {

        private var message = ""

        override fun getBody(): String = if (StringUtil.isEmpty(message)) "" else message

        override fun getBodyFont(): Font = UIUtil.getLabelFont()

        fun updateMessage(updateMessage: String) {
            // Escapes angle brackets, turns newlines into <br>, then keeps only the text after the
            // last slash. For example, "src/a<b>" becomes "a&#60;b&#62;", and input with no slash
            // is kept whole.
            message = updateMessage
                .replace("<", "&#60;")
                .replace(">", "&#62;")
                .replace("\n", "<br>")
                .split("/").last()
            update()
        }
    }

    private fun buildCenterPanel() = with(centerPanel) {
        isOpaque = false
        border = JBUI.Borders.emptyRight(10)
        val topPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            val checkBox = JBCheckBox().apply {
                isOpaque = false
                border = JBUI.Borders.emptyRight(8)
            }
            add(checkBox, BorderLayout.WEST)
            add(JLabel(text), BorderLayout.CENTER)
        }
        add(topPanel, BorderLayout.WEST)
        add(RoundedButton(
            icon = TellaVanIcons.settings
        ), BorderLayout.EAST)
        // Inside with, this is centerPanel, which goes in the centre of the row's own
        // BorderLayout.
        this@ContextMessageComponent.add(this, BorderLayout.CENTER)
    }



    private companion object {
        /**
         * JBColor takes the light-theme colour first and the dark-theme colour second.
         */
        val ASSISTANT_BACKGROUND_COLOR = JBColor(0x2D2F30, 0x1E1F22)
    }
}
