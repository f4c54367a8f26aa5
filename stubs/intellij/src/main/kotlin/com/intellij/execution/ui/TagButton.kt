// Stand-in for the IntelliJ Platform: a tag with a remove button that runs the action.
package com.intellij.execution.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel

open class TagButton(text: String, action: (AnActionEvent) -> Unit) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    protected val myButton: JButton = JButton(text)
    /**
     * A plain button labelled ×, where the platform shows a close icon.
     */
    protected val myCloseButton: JButton = JButton("\u00d7")

    init {
        isOpaque = false
        myCloseButton.isBorderPainted = false
        myCloseButton.isContentAreaFilled = false
        myCloseButton.addActionListener { action(AnActionEvent.createFromDataContext("TagButton", null, DataContext.EMPTY_CONTEXT)) }
        add(myButton)
        add(myCloseButton)
    }

    fun updateButton(text: String, icon: Icon?) {
        myButton.text = text
        myButton.icon = icon
    }
}
