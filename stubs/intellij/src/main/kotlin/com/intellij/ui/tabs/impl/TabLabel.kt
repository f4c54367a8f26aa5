// Stand-in for the IntelliJ Platform: the label component of a tab.
package com.intellij.ui.tabs.impl

import com.intellij.ui.tabs.TabInfo
import java.awt.BorderLayout
import javax.swing.JPanel

open class TabLabel(val info: TabInfo) : JPanel(BorderLayout())
