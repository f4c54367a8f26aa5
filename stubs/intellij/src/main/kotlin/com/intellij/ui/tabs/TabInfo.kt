// Stand-in for the IntelliJ Platform: a tab of a tabs component.
package com.intellij.ui.tabs

import javax.swing.Icon
import javax.swing.JComponent

open class TabInfo(var component: JComponent) {
    var text: String = ""
    var icon: Icon? = null
    var `object`: Any? = null
    var tooltipText: String? = null

    fun setText(text: String): TabInfo = apply { this.text = text }
    fun setIcon(icon: Icon?): TabInfo = apply { this.icon = icon }
}
