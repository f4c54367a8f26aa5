/*
 * Shows a titled row of user-picked files as tag labels, under a header with an add-file button.
 * The button opens a file chooser, and each chosen file becomes a TagLabel that carries its
 * VirtualFile as a client property. files reads those properties back from the tags in display
 * order, so the panel's children are the only store of the selection.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.WrapLayout
import com.syderix.sberai.widget.common.LabelWithButton
import com.syderix.sberai.widget.common.TagLabel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JPanel

class AttachedFilesBlock(title: String, val project: Project) : JBPanel<AttachedFilesBlock>(BorderLayout()) {
    companion object {
        /**
         * Client-property key that ties each TagLabel to the VirtualFile it shows.
         */
        const val FILE_PROPERTY = "tellavan.virtualFile"
    }

    private val label = LabelWithButton(title, AllIcons.Actions.AddFile, "Add test example file") { addFiles(chooseFiles()) }
    private val filePanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4))

    init {
        add(label, BorderLayout.NORTH)
        add(filePanel, BorderLayout.CENTER)
    }

    val files get() =
        filePanel.components.filterIsInstance<TagLabel>().mapNotNull { it.getClientProperty(FILE_PROPERTY) as VirtualFile? }

    fun collectCode(): String = ""

    /**
     * The descriptor allows plain files only, with no folders or jars, and permits selecting
     * several at once.
     */
    private fun chooseFiles() =
        FileChooser.chooseFiles(FileChooserDescriptor(
            true, false, false, false, false, true), project, null)

    /**
     * An empty selection adds nothing. revalidate makes the wrapping layout place the new tags.
     */
    private fun addFiles(files: Array<VirtualFile>) {
        files.forEach { file -> filePanel.add(TagLabel(file.name, AllIcons.FileTypes.Any_type).apply { putClientProperty(FILE_PROPERTY, file) }) }
        revalidate()
    }
}
