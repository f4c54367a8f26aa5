// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.ui.panel

import javax.swing.JPanel

class PanelGridBuilder {
    fun createPanel(): JPanel = JPanel(java.awt.GridLayout(0, 1))
}
