/*
 * Start page of the test suite window: three labels of guidance and a code search block whose
 * chosen elements open a new generation tab through the owner.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.psi.PsiNameIdentifierOwner
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.tests.TestSuiteTabs
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.CodeSearchBlock
import javax.swing.JLabel
import javax.swing.JPanel

class StartTab(val project: Project, private val owner: TestSuiteTabs) : JPanel(VerticalFlowLayout(0, 4, 4, true, false)) {
    init {
        add(JLabel(TellaVanBundle.message("giga.code.start.tab.label1")))
        add(JLabel(TellaVanBundle.message("giga.code.start.tab.label2")))
        add(JLabel(TellaVanBundle.message("giga.code.start.tab.label3")))
        add(
            CodeSearchBlock(project) {
                // Named PSI elements are replaced by their identifying element, the name
                // identifier, while others pass through unchanged; the new tab is tagged as
                // started from search.
                val elementsToTestNamed = it.map { e -> if (e is PsiNameIdentifierOwner) e.identifyingElement else e }
                owner.addNewTab(elementsToTestNamed, TestgenStartedFrom.Search)
            }
        )
    }
}
