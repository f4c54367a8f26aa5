/*
 * Supplies a list cell renderer for testable elements that hands each item to IntelliJ's default
 * PSI element renderer.
 */
package com.tellavan.kotlin.ui

import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.psi.PsiIdentifier
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import javax.swing.ListCellRenderer

/**
 * Implements a standard renderer for list displaying.
 */
class KotlinUiSupport : LanguageUiSupport {

    private val classListCellRenderer = DefaultPsiElementCellRenderer()

    override val listCellRenderer: ListCellRenderer<TestableElement> =
        ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
            val element = value.get()
            // When the element is a bare identifier token, its parent PSI element is rendered in
            // its place, so the default renderer draws the enclosing element and not the lone
            // name.
            val identifier = if (element is PsiIdentifier) element.parent else element
            classListCellRenderer.getListCellRendererComponent(list, identifier, index, isSelected, cellHasFocus)
        }

}
