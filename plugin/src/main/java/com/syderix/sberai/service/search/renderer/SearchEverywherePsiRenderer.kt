/*
 * Every cell goes through one shared ColoredListCellRenderer, and getListCellRendererComponent
 * only forwards to it. For each value the overridable hook gets the first chance to append text;
 * only when it returns false does the default append the element's name or the value's string.
 */
package com.syderix.sberai.service.search.renderer

import com.intellij.psi.PsiNamedElement
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

// Search Everywhere list renderer: PSI elements by name, other items through customizeNonPsiElementLeftRenderer.
open class SearchEverywherePsiRenderer : ListCellRenderer<Any?> {
    /**
     * Holds only a name matcher slot, which getItemMatchers fills with null.
     */
    class ItemMatchers(val nameMatcher: Any?)

    /**
     * One renderer instance is reused for every row.
     */
    private val left = object : ColoredListCellRenderer<Any?>() {
        override fun customizeCellRenderer(list: JList<out Any?>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {
            if (!customizeNonPsiElementLeftRenderer(this, list, value, index, selected, hasFocus))
                // A PsiNamedElement with a null name falls back to toString(); a null value prints
                // as "null".
                append((value as? PsiNamedElement)?.name ?: value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }
    }

    /**
     * Subclasses render their own items here and return true; the default false sends every value
     * to the name fallback.
     */
    protected open fun customizeNonPsiElementLeftRenderer(renderer: ColoredListCellRenderer<*>?, list: JList<*>?, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean): Boolean = false

    // The list carries no speed-search matcher here, so nothing is highlighted.
    protected fun getItemMatchers(list: JList<*>, value: Any): ItemMatchers = ItemMatchers(null)

    override fun getListCellRendererComponent(list: JList<out Any?>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
        left.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
}
