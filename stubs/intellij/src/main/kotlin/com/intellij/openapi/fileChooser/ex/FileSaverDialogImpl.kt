// Stand-in for the IntelliJ Platform: a save dialog over JFileChooser; headless it saves nothing.
package com.intellij.openapi.fileChooser.ex

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.openapi.wm.WindowManager
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser

open class FileSaverDialogImpl(private val descriptor: FileSaverDescriptor, private val project: Project?) : FileSaverDialog {
    override fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper? {
        if (GraphicsEnvironment.isHeadless()) {
            Logger.getInstance(FileSaverDialogImpl::class.java).info("save dialog '${descriptor.title}' cannot be shown headless; nothing saved")
            return null
        }
        val dir = baseDir?.path ?: project?.basePath
        val chooser = JFileChooser(dir).apply {
            dialogTitle = descriptor.title
            filename?.let { selectedFile = File(dir ?: ".", it) }
        }
        if (chooser.showSaveDialog(WindowManager.getInstance().suggestParentWindow(project)) != JFileChooser.APPROVE_OPTION) return null
        var file = chooser.selectedFile ?: return null
        val ext = descriptor.extensions.firstOrNull()
        if (ext != null && file.extension.isEmpty()) file = File(file.path + "." + ext)
        return VirtualFileWrapper(file)
    }
}
