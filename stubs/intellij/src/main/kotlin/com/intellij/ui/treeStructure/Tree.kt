// Stand-in for the IntelliJ Platform.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel
import javax.swing.tree.TreeNode

open class Tree : JTree {
    constructor() : super(DefaultMutableTreeNode())
    constructor(root: TreeNode) : super(root)
    constructor(model: TreeModel) : super(model)
}
