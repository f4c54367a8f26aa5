/*
 * Opens an IntelliJ save dialog for a code snippet and returns the dialog's save result. The
 * proposed name is the first class or interface name found in the code, or "NewFile" if there is
 * none. The dialog starts in the folder of the selected editor's file, and gets null when no
 * editor is selected.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.ex.FileSaverDialogImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper

object ChatFileUtils {

    fun chooseFileName(code: String, fileType: FileType?, project: Project): VirtualFileWrapper? {

        var fileName = "NewFile"

        ChatCodeUtils.findIdentifier(code)?.also {
            fileName = it.groupValues[2]
        }

        // An empty default extension counts as none. Otherwise the type's extension is removed
        // from ALL and put first, so it is listed once and ahead of the rest, for example kt
        // followed by the others.
        val fileTypeExtension = fileType?.defaultExtension?.takeIf { it.isNotEmpty() }
        val extensions = SupportedExtensions.ALL.filter { it != fileTypeExtension }.toMutableList()

        if (fileTypeExtension != null) {
            extensions.add(0, fileTypeExtension)
        }

        val fileSaverDescriptor = FileSaverDescriptor(
            "Save File",
            "Select a location to save the file",
            *extensions.toTypedArray()
        )

        val fileEditorManager = FileEditorManager.getInstance(project)
        val baseDir = fileEditorManager?.selectedEditor?.file?.parent

        val dialog = FileSaverDialogImpl(fileSaverDescriptor, project)

        return dialog.save(baseDir, fileName)
    }
}
