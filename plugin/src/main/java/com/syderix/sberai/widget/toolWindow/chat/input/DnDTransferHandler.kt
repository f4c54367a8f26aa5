/*
 * Swing transfer handler that accepts only Java file-list drops and resolves each dropped
 * java.io.File to a local VirtualFile before passing the list on.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.swing.TransferHandler

/**
 * Accepts files dropped onto the chat and hands them, as project files, to [onFilesDropped].
 */
class DnDTransferHandler(private val onFilesDropped: (List<VirtualFile>) -> Unit) : TransferHandler() {
    override fun canImport(support: TransferSupport): Boolean = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)

    override fun importData(support: TransferSupport): Boolean {
        if (!canImport(support)) return false
        // A failed read or non-File items give an empty list instead of an exception, and files
        // LocalFileSystem cannot find are left out.
        val files = runCatching { support.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*> }
            .getOrNull().orEmpty()
            .filterIsInstance<File>()
            .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
        // Returning false tells Swing the drop was not taken when nothing resolved.
        if (files.isEmpty()) return false
        onFilesDropped(files)
        return true
    }
}
