package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import javax.swing.tree.DefaultTreeCellRenderer

/**
 * Draws each scenario node as its plain name, without folder or leaf icons; ScenarioCellEditor edits it.
 */
class ScenarioCellRenderer : DefaultTreeCellRenderer() {
    init {
        leafIcon = null
        openIcon = null
        closedIcon = null
    }
}
