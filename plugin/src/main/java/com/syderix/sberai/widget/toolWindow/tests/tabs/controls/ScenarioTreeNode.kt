/*
 * Tree node holding a scenario name as its user object; getName casts that object back to String.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import javax.swing.tree.DefaultMutableTreeNode

class ScenarioTreeNode(name: String) : DefaultMutableTreeNode(name) {
    override fun setUserObject(userObject: Any?) {
        super.setUserObject(userObject)
    }

    fun getName(): String {
        return userObject as String
    }
}
