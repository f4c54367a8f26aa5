// Stand-in for the IntelliJ Platform: renders files in a list by name, with their path as tooltip.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

open class VirtualFileListCellRenderer(private val project: Project) : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
        val file = value as? VirtualFile
        return super.getListCellRendererComponent(list, file?.name ?: value, index, selected, focused).also { toolTipText = file?.path }
    }
}
