// Stand-in for the IntelliJ Platform: Swing components of com.intellij.ui.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Insets
import javax.swing.AbstractListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer
import javax.swing.border.LineBorder

open class CollectionListModel<T>(items: Collection<T> = emptyList()) : AbstractListModel<T>() {
    private val list = items.toMutableList()
    val items: List<T> get() = list.toList()

    override fun getSize() = list.size
    override fun getElementAt(index: Int): T = list[index]

    fun add(element: T) { list.add(element); fireIntervalAdded(this, list.size - 1, list.size - 1) }
    fun add(elements: List<T>) {
        if (elements.isEmpty()) return
        val from = list.size
        list.addAll(elements)
        fireIntervalAdded(this, from, list.size - 1)
    }
    fun remove(element: T) { val i = list.indexOf(element); if (i >= 0) remove(i) }
    fun remove(index: Int): T = list.removeAt(index).also { fireIntervalRemoved(this, index, index) }
    fun removeAll() { val n = list.size; list.clear(); if (n > 0) fireIntervalRemoved(this, 0, n - 1) }
    fun replaceAll(elements: List<T>) { removeAll(); add(elements) }
    fun setElementAt(item: T, index: Int) { list[index] = item; fireContentsChanged(this, index, index) }
    fun getElementIndex(item: T): Int = list.indexOf(item)
    fun contains(item: T): Boolean = item in list
    fun isEmpty(): Boolean = list.isEmpty()
    fun toList(): List<T> = list.toList()
}

/** A small question-mark label whose tooltip is the help text. */
open class ContextHelpLabel(description: String) : JLabel(com.intellij.icons.AllIcons.General.ContextHelp) {
    /**
     * The description only becomes a plain Swing tooltip, whereas IntelliJ shows it in its own
     * help tooltip.
     */
    init { toolTipText = description }

    companion object {
        @JvmStatic fun create(description: String): ContextHelpLabel = ContextHelpLabel(description)
    }
}

open class OnePixelSplitter(vertical: Boolean = false, proportion: Float = 0.5f) : JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    /**
     * The proportion only sets the resize weight, which shares out extra space when the pane is
     * resized. IntelliJ's splitter instead places the divider at that fraction of its size, so 0.3
     * puts the divider at 30% of the width there.
     */
    var proportion: Float = proportion
        set(value) { field = value; setResizeWeight(value.toDouble()) }

    init {
        dividerSize = 1
        setResizeWeight(proportion.toDouble())
    }

    var firstComponent: JComponent?
        get() = leftComponent as JComponent?
        set(value) { leftComponent = value }
    var secondComponent: JComponent?
        get() = rightComponent as JComponent?
        set(value) { rightComponent = value }
    var dividerWidth: Int
        get() = dividerSize
        set(value) { dividerSize = value }
}

/**
 * arcSize is stored but plays no part in painting, because Swing's rounded LineBorder draws its
 * own corners; IntelliJ draws arcs of that size.
 */
open class RoundedLineBorder(color: Color, val arcSize: Int = 1, thickness: Int = 1) : LineBorder(color, thickness, true)

/** A text field with a search icon look. */
open class SearchTextField(historyEnabled: Boolean = true) : JPanel(BorderLayout()) {
    /**
     * historyEnabled is ignored, and no search icon or history popup is shown, unlike IntelliJ's
     * field.
     */
    val textEditor: com.intellij.ui.components.JBTextField = com.intellij.ui.components.JBTextField()
    var text: String
        get() = textEditor.text
        set(value) { textEditor.text = value }

    init { add(textEditor, BorderLayout.CENTER) }
}

open class ColorPanel : JButton(" ") {
    var selectedColor: Color? = null
        set(value) { field = value; background = value }

    init {
        addActionListener { JColorChooser.showDialog(this, "Choose Color", selectedColor)?.let { selectedColor = it } }
    }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = 0
        const val STYLE_BOLD = 1
        const val STYLE_ITALIC = 2
        const val STYLE_SMALLER = 8
        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
        @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)
        @JvmField val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0x2470B3))
    }
}

/** A label built from text fragments, each with its own attributes (rendered as HTML). */
open class SimpleColoredComponent : JLabel() {
    private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()
    var ipad: Insets = Insets(1, 2, 1, 2)
        set(value) { field = value; border = javax.swing.BorderFactory.createEmptyBorder(value.top, value.left, value.bottom, value.right) }

    fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

    fun append(fragment: String, attributes: SimpleTextAttributes) {
        fragments.add(fragment to attributes)
        // All fragments are joined into one HTML label text, whereas IntelliJ paints each fragment
        // itself.
        text = fragments.joinToString("", "<html>", "</html>") { (t, a) ->
            var s = t.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;")
            if (a.style and SimpleTextAttributes.STYLE_BOLD != 0) s = "<b>$s</b>"
            if (a.style and SimpleTextAttributes.STYLE_ITALIC != 0) s = "<i>$s</i>"
            if (a.style and SimpleTextAttributes.STYLE_SMALLER != 0) s = "<small>$s</small>"
            a.fgColor?.let { s = "<font color='#${ColorUtil.toHex(it)}'>$s</font>" }
            s
        }
    }

    open fun clear() {
        fragments.clear()
        text = ""
        icon = null
    }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
    init { isOpaque = true }

    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

    override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): java.awt.Component {
        clear()
        background = if (selected) list.selectionBackground else list.background
        foreground = if (selected) list.selectionForeground else list.foreground
        customizeCellRenderer(list, value, index, selected, hasFocus)
        return this
    }
}

open class EditorNotificationPanel : JPanel() {
    enum class Status(val icon: Icon) {
        Info(com.intellij.icons.AllIcons.General.ContextHelp),
        Success(com.intellij.icons.AllIcons.Actions.Checked),
        Warning(com.intellij.icons.AllIcons.General.Error),
        Error(com.intellij.icons.AllIcons.General.Error),
    }
}

/** A banner with an icon and a message; subclasses arrange the panels. */
open class InlineBannerBase(val status: EditorNotificationPanel.Status, gap: Int, messageText: String) : JPanel() {
    protected val iconPanel = JPanel(BorderLayout()).apply { isOpaque = false }
    protected val centerPanel = JPanel(BorderLayout()).apply { isOpaque = false }
    protected val message: JComponent = JLabel("<html>$messageText</html>")

    override fun paintComponent(g: Graphics) {
        g.color = when (status) {
            EditorNotificationPanel.Status.Warning -> Color(0xFFF6DE)
            EditorNotificationPanel.Status.Error -> Color(0xFFEBEC)
            else -> UIUtil.getPanelBackground()
        }
        g.fillRect(0, 0, width, height)
    }
}
