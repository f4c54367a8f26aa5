/*
 * Shows an editable tree, with custom cell renderer and editor and a node named "root" at the top,
 * inside a panel built by ToolbarDecorator. Speed search is installed so typing jumps to matching
 * nodes.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBPanel
import com.intellij.ui.treeStructure.Tree
import com.syderix.sberai.testgen.api.session.AbstractSession
import java.awt.BorderLayout

class ScenarioBlock(val session: AbstractSession) : JBPanel<ScenarioBlock>(BorderLayout()) {

    private val tree = Tree().apply {
        // The tree begins with just this one root node.
        model = TreeModel(ScenarioTreeNode("root"))
        cellRenderer = ScenarioCellRenderer()
        cellEditor = ScenarioCellEditor()
        isEditable = true
    }

    init {
        val mainPanel = ToolbarDecorator.createDecorator(tree).createPanel()

        add(mainPanel, BorderLayout.CENTER)

        TreeUIHelper.getInstance().installTreeSpeedSearch(tree)
    }

    fun clear() {
    }

}
