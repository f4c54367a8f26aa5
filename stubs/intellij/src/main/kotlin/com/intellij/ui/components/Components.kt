// Stand-in for the IntelliJ Platform: the JB* components are thin Swing subclasses.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.AbstractListModel
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel
import javax.swing.SwingConstants

open class JBLabel : JLabel {
    constructor() : super()
    constructor(text: String) : super(text)
    constructor(icon: Icon?) : super(icon)
    constructor(text: String, horizontalAlignment: Int) : super(text, horizontalAlignment)
    constructor(text: String, icon: Icon?, horizontalAlignment: Int) : super(text, icon, horizontalAlignment)
    constructor(style: UIUtil.ComponentStyle) : super() { setComponentStyle(style) }
    constructor(text: String, style: UIUtil.ComponentStyle) : super(text) { setComponentStyle(style) }

    fun setComponentStyle(style: UIUtil.ComponentStyle) {
        font = UIUtil.getLabelFont(style)
    }

    fun setFontColor(color: UIUtil.FontColor) {
        foreground = if (color == UIUtil.FontColor.BRIGHTER) UIUtil.getContextHelpForeground() else UIUtil.getLabelForeground()
    }

    companion object {
        const val LEFT = SwingConstants.LEFT
    }
}

open class JBCheckBox : JCheckBox {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(text: String?, selected: Boolean) : super(text, selected)
}

open class JBRadioButton : JRadioButton {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(text: String?, selected: Boolean) : super(text, selected)
}

open class JBPanel<T : JBPanel<T>>(layout: LayoutManager? = FlowLayout()) : JPanel(layout)

open class JBPanelWithEmptyText(layout: LayoutManager? = FlowLayout()) : JBPanel<JBPanelWithEmptyText>(layout) {
    val emptyText: StatusText = StatusText(this)

    fun withEmptyText(text: String): JBPanelWithEmptyText = apply { emptyText.text = text }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (componentCount == 0) emptyText.paint(this, g)
    }
}

open class JBLayeredPane : JLayeredPane()

open class JBScrollPane : JScrollPane {
    constructor() : super()
    constructor(view: Component?) : super(view)
    constructor(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : super(view, vsbPolicy, hsbPolicy)
    constructor(vsbPolicy: Int, hsbPolicy: Int) : super(vsbPolicy, hsbPolicy)

    companion object {
        const val IGNORE_SCROLLBAR_IN_INSETS = "IGNORE_SCROLLBAR_IN_INSETS"
        const val VERTICAL_SCROLLBAR_AS_NEEDED = javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        const val HORIZONTAL_SCROLLBAR_NEVER = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
}

open class JBTabbedPane : JTabbedPane {
    constructor() : super()
    constructor(tabPlacement: Int) : super(tabPlacement)
}

open class JBTextArea : JTextArea {
    val emptyText: StatusText = StatusText(this)

    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(rows: Int, columns: Int) : super(rows, columns)
    constructor(text: String?, rows: Int, columns: Int) : super(text, rows, columns)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) emptyText.paint(this, g)
    }
}

open class JBTextField : JTextField {
    val emptyText: StatusText = StatusText(this)

    constructor() : super()
    constructor(columns: Int) : super(columns)
    constructor(text: String?) : super(text)
    constructor(text: String?, columns: Int) : super(text, columns)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) emptyText.paint(this, g)
    }
}

open class JBPasswordField : JPasswordField() {
    val emptyText: StatusText = StatusText(this)
}

open class JBList<E> : JList<E> {
    val emptyText: StatusText = StatusText(this)

    constructor() : super()
    constructor(model: ListModel<E>) : super(model)
    constructor(items: Collection<E>) : super(ItemsModel(items.toList()))
    @SafeVarargs constructor(vararg items: E) : super(ItemsModel(items.toList()))

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (model.size == 0) emptyText.paint(this, g)
    }

    private class ItemsModel<E>(private val items: List<E>) : AbstractListModel<E>() {
        override fun getSize() = items.size
        override fun getElementAt(index: Int) = items[index]
    }
}

/** A link-styled label; a click runs the action. */
open class ActionLink(text: String, action: (java.awt.event.ActionEvent) -> Unit) : JLabel(text) {
    init {
        foreground = com.intellij.util.ui.JBUI.CurrentTheme.Link.Foreground.ENABLED
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        // Only a mouse click on an enabled link fires the action. As a JLabel it cannot be
        // activated from the keyboard, unlike the platform ActionLink, which is a button.
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                if (isEnabled) action(java.awt.event.ActionEvent(this@ActionLink, java.awt.event.ActionEvent.ACTION_PERFORMED, text))
            }
        })
    }
}

class JBHtmlPaneStyleConfiguration private constructor() {
    class Builder { fun build() = JBHtmlPaneStyleConfiguration() }
    companion object { @JvmStatic fun builder() = Builder() }
}

class JBHtmlPaneConfiguration private constructor() {
    class Builder { fun build() = JBHtmlPaneConfiguration() }
    companion object { @JvmStatic fun builder() = Builder() }
}

/**
 * Both configuration arguments are ignored, so the pane is a plain HTML JEditorPane without the
 * platform's styling.
 */
open class JBHtmlPane(styleConfiguration: JBHtmlPaneStyleConfiguration, paneConfiguration: JBHtmlPaneConfiguration) : javax.swing.JEditorPane() {
    init {
        contentType = "text/html"
    }
}
