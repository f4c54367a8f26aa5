// Stand-in for the IntelliJ Platform: a list popup; choosing an item calls the step's onChosen.
package com.intellij.ui.popup.list

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer

@Suppress("UNCHECKED_CAST")
open class ListPopupImpl(val project: Project?, val step: ListPopupStep<*>) : ListPopup(JScrollPane()) {
    private val list = JList((step as ListPopupStep<Any?>).getValues().toTypedArray())

    init {
        (content as JScrollPane).setViewportView(list)
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = choose()
        })
        list.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ENTER) choose() }
        })
    }

    open fun getListElementRenderer(): ListCellRenderer<*> = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
            super.getListCellRendererComponent(list, (step as ListPopupStep<Any?>).getTextFor(value), index, selected, focus)
    }

    fun setMaxRowCount(count: Int) { list.visibleRowCount = count }

    override fun beforeShow() { list.cellRenderer = getListElementRenderer() as ListCellRenderer<Any?> }
    override fun describe(): String = (step as ListPopupStep<Any?>).let { s -> s.getValues().joinToString(prefix = "${s.getTitle() ?: ""}[", postfix = "]") { s.getTextFor(it) } }

    /**
     * The step returned by onChosen is dropped and the popup always closes, so a chosen item never
     * opens a submenu. The platform popup shows the returned step instead.
     */
    private fun choose() {
        val value = list.selectedValue ?: return
        (step as ListPopupStep<Any?>).onChosen(value, true)
        cancel()
    }
}
