/*
 * Supplies the Swing cell renderer for lists of testable Java elements, handing each cell to a
 * class renderer or a method renderer according to the PSI element behind it.
 */
package com.tellavan.java.ui

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import javax.swing.ListCellRenderer

class JavaUiSupport : LanguageUiSupport {

    /**
     * Both renderers are created once and reused for every cell in every list.
     */
    private val classListCellRenderer = ClassListCellRenderer()
    private val methodListCellRenderer = MethodListCellRenderer()

    override val listCellRenderer: ListCellRenderer<TestableElement> = ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
        val javaElement = value.get()
        // A name token is replaced by its parent, so a selected identifier renders as the class or
        // method it names; any other element fails instead of drawing a cell.
        when (val jel = if (javaElement is PsiIdentifier) javaElement.parent else javaElement) {
            is PsiClass -> classListCellRenderer.getListCellRendererComponent(list, jel, index, isSelected, cellHasFocus)
            is PsiMethod -> methodListCellRenderer.getListCellRendererComponent(list, jel, index, isSelected, cellHasFocus)
            else -> throw IllegalStateException("Unknown element: $jel")
        }
    }
}
