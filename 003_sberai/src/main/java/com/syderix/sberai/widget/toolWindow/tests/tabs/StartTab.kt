/*
 * Builds the start tab of the test tool window: three usage hints stacked vertically above a code
 * search field. Picking a search result hands the element to the owning TestSuiteTabs, which opens
 * a new tab marked as started from search.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.widget.toolWindow.tests.TestSuiteTabs
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.CodeSearchBlock
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Top-aligned column with 4px gaps that stretches children to full width but not height.
 */
class StartTab(val project: Project, private val owner: TestSuiteTabs) : JPanel(VerticalFlowLayout(0, 4, 4, true, false)) {
    init {
        add(JLabel("How To Use?"))
        add(JLabel("To start test generation click on gutter icon near method or class"))
        add(JLabel("or you can use search field below."))
        // Named elements are opened by their identifying element
        add(CodeSearchBlock(project) { owner.addNewTab(it.map { e: PsiElement -> if (e is PsiNameIdentifierOwner) e.identifyingElement else e }, TestgenStartedFrom.Search) })
    }
}
