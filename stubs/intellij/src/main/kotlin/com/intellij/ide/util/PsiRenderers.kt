// Stand-in for the IntelliJ Platform: list renderers of PSI elements show the element's name.
package com.intellij.ide.util

import com.intellij.util.TextWithIcon
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class PsiElementListCellRenderer : ListCellRenderer<Any?> {
    private val delegate = DefaultListCellRenderer()

    protected open fun getItemLocation(value: Any?): TextWithIcon? = null

    /**
     * Text is a reflective getName or toString, with no icon, while the platform's renderers also
     * draw the element's icon and container text.
     */
    open fun getElementText(element: Any?): String =
        element?.javaClass?.methods?.firstOrNull { it.name == "getName" && it.parameterCount == 0 }
            ?.let { runCatching { it.invoke(element) as? String }.getOrNull() } ?: element.toString()

    override fun getListCellRendererComponent(list: JList<out Any?>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        val location = getItemLocation(value)?.text?.let { "  ($it)" } ?: ""
        return delegate.getListCellRendererComponent(list, getElementText(value) + location, index, isSelected, cellHasFocus)
    }
}

open class DefaultPsiElementCellRenderer : PsiElementListCellRenderer()
open class PsiClassListCellRenderer : PsiElementListCellRenderer()
open class MethodCellRenderer(private val showMethodNames: Boolean) : PsiElementListCellRenderer()
