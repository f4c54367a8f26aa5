/*
 * Shows a titled set of attached files: the header's add button opens a file chooser, and each
 * chosen file becomes a tag in a wrapping row below it. The tags hold the files as client
 * properties, so the file list is rebuilt from the panel's children on every read and no separate
 * collection is kept.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.WrapLayout
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.LabelWithButton
import com.syderix.sberai.widget.common.TagLabel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JPanel

class AttachedFilesBlock(
    title: String,
    val project: Project
) : JBPanel<AttachedFilesBlock>(
    BorderLayout()
) {
    private val label = LabelWithButton(title, AllIcons.Actions.AddFile, TellaVanBundle.message("giga.code.attached.files.block.add.test.example.file.tooltip")) {
        addFiles(chooseFiles())
    }

    private val filePanel = JPanel(
        WrapLayout(
            FlowLayout.LEFT,
            4,
            4
        )
    )

    init {
        add(label, BorderLayout.NORTH)
        add(filePanel, BorderLayout.CENTER)
    }

    /**
     * Reads in panel order. Only TagLabel children that carry the file property count, and a file
     * added twice appears twice.
     */
    val files: List<VirtualFile>
        get() = filePanel.components
            .filterIsInstance<TagLabel>()
            .mapNotNull { it.getClientProperty(FILE_PROPERTY) as VirtualFile? }

    fun collectCode(): String = ""

    /**
     * The descriptor flags allow plain files only, with no folders or jars, and permit multiple
     * selection. A cancelled dialog yields an empty array, so nothing is added.
     */
    private fun chooseFiles(): Array<VirtualFile> {
        val descriptor = FileChooserDescriptor(
            true,
            false,
            false,
            false,
            false,
            true
        )

        return FileChooser.chooseFiles(descriptor, project, null)
    }

    private fun addFiles(files: Array<VirtualFile>) {
        for (file in files) {
            val label = TagLabel(file.name, AllIcons.FileTypes.Any_type)
            label.putClientProperty(FILE_PROPERTY, file)
            filePanel.add(label)
        }
        // Revalidation lets the wrap layout reflow the row after new tags are added.
        revalidate()
    }

    companion object {
        const val FILE_PROPERTY = "tellavan.virtualFile"
    }
}
