/*
 * Renders Java testable elements in a Swing list, one row per class or method. Each element is
 * unwrapped to its declaration and handed to IntelliJ's standard class or method cell renderer, so
 * rows look like the IDE's own choosers but without the location suffix.
 */
package com.tellavan.java.ui

import com.intellij.ide.util.MethodCellRenderer
import com.intellij.ide.util.PsiClassListCellRenderer
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
import com.intellij.util.TextWithIcon
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import javax.swing.ListCellRenderer

class JavaUiSupport : LanguageUiSupport {
    // No location shown next to the item
    private val classListCellRenderer = object : PsiClassListCellRenderer() {
        override fun getItemLocation(value: Any?): TextWithIcon? {
            return null
        }
    }

    // No location shown next to the item
    private val methodListCellRenderer = object : MethodCellRenderer(true) {
        override fun getItemLocation(value: Any?): TextWithIcon? {
            return null
        }
    }

    override val listCellRenderer: ListCellRenderer<TestableElement> =
        ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
            var element = value.get()
            // A name identifier is replaced by its parent, so picking a class or method name still
            // renders the declaring class or method.
            if (element is PsiIdentifier) {
                element = element.parent
            }
            // Any other element type throws IllegalStateException while the row is being painted.
            when (element) {
                is PsiClass -> classListCellRenderer.getListCellRendererComponent(list, element, index, isSelected, cellHasFocus)
                is PsiMethod -> methodListCellRenderer.getListCellRendererComponent(list, element, index, isSelected, cellHasFocus)
                else -> error("Unknown element: $element")
            }
        }
}
