/*
 * Wraps an editable tree of scenario nodes, rooted at a node named "root", in a toolbar-decorated
 * panel. Nodes render and edit through the scenario renderer and text-field editor, and typing
 * over the tree starts a speed search.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBPanel
import com.intellij.ui.treeStructure.Tree
import com.syderix.sberai.testgen.api.session.AbstractSession
import java.awt.BorderLayout

class ScenarioBlock(val session: AbstractSession) : JBPanel<ScenarioBlock>(BorderLayout()) {
    private val tree = Tree().apply {
        model = TreeModel(ScenarioTreeNode("root"))
        cellRenderer = ScenarioCellRenderer()
        cellEditor = ScenarioCellEditor()
        isEditable = true
    }

    init {
        val decorator = ToolbarDecorator.createDecorator(tree)
        add(decorator.createPanel(), BorderLayout.CENTER)
        TreeSpeedSearch(tree)
    }

    fun clear() {

    }
}
