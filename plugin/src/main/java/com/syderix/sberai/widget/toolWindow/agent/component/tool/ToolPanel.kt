// One line of a tool card: an icon and a text, optionally clickable or with an expand arrow.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JPanel

/**
 * The constructor is private, so panels are built through the companion factories. html decides
 * whether text is read as markup. arrow is non-null only for expandable headers.
 */
class ToolPanel private constructor(text: String, icon: Icon?, private val html: Boolean, private val arrow: JBLabel?) : JPanel(BorderLayout()) {
    private val label = JBLabel().apply {
        foreground = UIUtils.grayTextColor
        font = TellaVanStyle.fonts.label
        // JBUI.scale makes the gap between icon and text follow the IDE scale.
        iconTextGap = JBUI.scale(6)
    }

    init {
        isOpaque = false
        border = JBUI.Borders.empty(2, 0)
        setText(text)
        setIcon(icon)
        add(label, BorderLayout.CENTER)
        arrow?.let { add(it, BorderLayout.EAST) }
    }

    fun setText(text: String) {
        // Swing renders markup only when the text starts with <html>. Plain panels therefore show
        // characters such as '<' literally, and html panels keep that mode when setText is called
        // later.
        label.text = if (html) "<html>$text</html>" else text
    }

    fun setIcon(icon: Icon?) {
        label.icon = icon
    }

    fun setExpanded(expanded: Boolean) {
        // Does nothing on panels without an arrow. Headers start with ArrowDown while collapsed
        // and switch to ArrowUp when expanded.
        arrow?.icon = if (expanded) AllIcons.General.ArrowUp else AllIcons.General.ArrowDown
    }

    /**
     * apply returns the panel, so the factories can build and attach the click handler in one
     * expression.
     */
    private fun onClick(action: () -> Unit) = apply {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            // Each onClick call adds another listener, and every registered action runs on a
            // click.
            override fun mouseClicked(e: MouseEvent) = action()
        })
    }

    companion object {
        /** A plain line; [tooltip] (e.g. the raw error) shows on hover. */
        fun simple(text: String, icon: Icon? = null, tooltip: String? = null): ToolPanel =
            ToolPanel(text, icon, false, null).apply { label.toolTipText = tooltip }

        /**
         * Plain text with a hand cursor. Any click on the panel runs action.
         */
        fun clickable(text: String, icon: Icon?, action: () -> Unit): ToolPanel = ToolPanel(text, icon, false, null).onClick(action)

        /** The header of a collapsible block; [text] may carry HTML markup. */
        fun expandableHeader(text: String, icon: Icon?, onToggle: () -> Unit): ToolPanel =
            ToolPanel(text, icon, true, JBLabel(AllIcons.General.ArrowDown)).onClick(onToggle)
    }
}
