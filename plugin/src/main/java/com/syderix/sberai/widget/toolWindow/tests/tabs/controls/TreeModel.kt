/*
 * A Swing tree model over ScenarioTreeNode nodes that also implements IntelliJ's editable-tree
 * contract. Adding a node appends a child named "new" under the node at the end of the given path,
 * and insertNodeInto notifies the tree's listeners.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.util.ui.EditableTreeModel
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class TreeModel(root: ScenarioTreeNode): DefaultTreeModel(root),EditableTreeModel {
        override fun addNode(parentOrNeighbour: TreePath?): TreePath? {
        // A null path, or one ending in a node that is not a ScenarioTreeNode, adds nothing. Even
        // after an insert the method returns null, so callers get no path to the new node.
        val parent = parentOrNeighbour?.lastPathComponent ?: return null
        if (parent !is ScenarioTreeNode) return null
            insertNodeInto(ScenarioTreeNode("new"), parent, parent.childCount)
            return null
    }

    override fun removeNode(path: TreePath?) {
        val node = path?.lastPathComponent ?: return
        if (node !is ScenarioTreeNode) return
        node.parent
        TODO("Not yet implemented")
    }

    override fun removeNodes(path: Collection<TreePath?>?) {
        TODO("Not yet implemented")
    }

    override fun moveNodeTo(parentOrNeighbour: TreePath?) {
        TODO("Not yet implemented")
    }
}
