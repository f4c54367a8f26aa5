/*
 * Shows a label that, when a rename callback is given, turns into a text field on double click;
 * Enter or focus loss swaps the label back, copies the field's text into it and passes that text
 * to the callback. Only one of the two children sits in the panel at a time, and getText reads the
 * field. With inheritParentBackground, everything is transparent, the background comes from the
 * parent, and a hierarchy listener on the parent, added when an ancestor is added and removed when
 * it is removed, repaints on showing changes.
 */
package com.syderix.sberai.widget.common

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Color
import java.awt.Font
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingConstants
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

class EditableLabel(
    initialText: String,
    textAlignment: Int = SwingConstants.CENTER,
    private val onRename: ((String) -> Unit)? = null,
    private val labelFont: Font? = TellaVanStyle.fonts.default,
    private val backgroundColor: Color? = ChatUtils.ASSISTANT_BACKGROUND_COLOR,
    private val inheritParentBackground: Boolean = false
) : BorderLayoutPanel() {

    private val label = JBLabel(initialText).apply {
        font = labelFont
        horizontalAlignment = textAlignment
    }
    private val textField = JBTextField(initialText).apply {
        font = labelFont
        horizontalAlignment = textAlignment
        border = JBUI.Borders.empty()
        isVisible = false
        isOpaque = false
    }
    /**
     * Removes the listener added by configureParentRepaintSync; null while none is attached.
     */
    private var parentRepaintSync: (() -> Unit)? = null

    init {
        addToCenter(label)
        if (inheritParentBackground) {
            isOpaque = false
            label.isOpaque = false
            textField.isOpaque = false
            addAncestorListener(object : AncestorListener {
                override fun ancestorAdded(event: AncestorEvent) {
                    configureParentRepaintSync()
                }

                override fun ancestorRemoved(event: AncestorEvent) {
                    // Detaches from the old parent before dropping the callback, so that parent
                    // keeps no reference to this panel.
                    parentRepaintSync?.invoke()
                    parentRepaintSync = null
                }

                override fun ancestorMoved(event: AncestorEvent) = Unit
            })
        }

        if (onRename != null) {
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount == 2) {
                        switchToEditMode()
                    }
                }
            })

            // Enter commits the edit.
            textField.addActionListener { switchToViewMode() }
            textField.addFocusListener(object : FocusAdapter() {
                override fun focusLost(e: FocusEvent) {
                    // After Enter, switchToViewMode has already hidden the field, so this check
                    // keeps the later focus loss from calling onRename a second time.
                    if (textField.isVisible) switchToViewMode()
                }
            })
        }
    }

    override fun getBackground(): Color? {
        return when {
            // Falls back to the panel's own background while it has no parent.
            inheritParentBackground -> parent?.background ?: super.getBackground()
            backgroundColor != null -> backgroundColor
            else -> super.getBackground()
        }
    }

    // Repaints when the parent's showing state changes; the stored callback detaches the listener again.
    private fun configureParentRepaintSync() {
        // Only a JComponent parent gets the listener; otherwise parentRepaintSync stays null.
        val parentComponent = parent as? JComponent ?: return
        val listener = HierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                repaint()
            }
        }
        parentComponent.addHierarchyListener(listener)
        parentRepaintSync = {
            parentComponent.removeHierarchyListener(listener)
        }
    }

    fun setText(text: String) {
        label.text = text
        textField.text = text
    }

    /**
     * Matches the label after setText or any mode switch; while editing it is the uncommitted
     * input.
     */
    fun getText(): String = textField.text

    fun switchToEditMode() {
        // Clearing first keeps exactly one child in the center slot.
        removeAll()
        addToCenter(textField)
        // Starts the edit from the text currently shown.
        textField.text = label.text
        label.isVisible = false
        textField.isVisible = true
        textField.requestFocus()
        textField.selectAll()
        revalidate()
        repaint()
    }

    fun switchToViewMode() {
        removeAll()
        addToCenter(label)
        val text = textField.text
        label.text = text
        textField.isVisible = false
        label.isVisible = true
        revalidate()
        repaint()
        // Fires on every return to view mode, even when the text is unchanged.
        onRename?.invoke(text)
    }
}
