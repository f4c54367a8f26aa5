/*
 * Extensions that read and replace a virtual file's contents through its in-memory document
 * instead of the disk, and test whether a directory accepts new files. Writes run in a write
 * action, then commit the document to PSI. Reads run in a read action. Both throw
 * IllegalStateException when the file has no document.
 */
package com.syderix.sberai.util.extention

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.syderix.sberai.service.statistics.CharSourceTracker
import java.io.IOException
import java.nio.file.Files

/**
 * Запись в файл через его документ с последующим коммитом документа в PSI
 */
fun VirtualFile.setText(project: Project, content: String) {
    WriteAction.runAndWait {
        this.let { file ->
            service<CharSourceTracker>().mark(content)
            // A null document skips the setText and commit steps and reaches the elvis throw. A
            // found document always completes, because the commit lambda returns a non-null Unit.
            file.let { FileDocumentManager.getInstance().getDocument(it) }?.apply {
                setText(content)
            }?.let {
                // Committing makes PSI-based readers of the project see the new text right after
                // this call returns.
                PsiDocumentManager.getInstance(project).commitDocument(it)
            } ?: throw IllegalStateException("Document not found: ${file.path}")
        }
    }
}

fun VirtualFile.getText(): String = ReadAction.compute<String, RuntimeException> {
    this.let { FileDocumentManager.getInstance().getDocument(it) }?.text ?: throw IllegalStateException("Document not found: ${this.path}")
}

fun VirtualFile.isFolderWritable(): Boolean {
    if (!this.isDirectory) return false
    // A fixed-name file is written and then deleted. The directory counts as writable only if both
    // steps succeed.
    val tmp = this.toNioPath().resolve(".tmp.tmp.tmp")
    try {
        Files.writeString(tmp, "abc")
        Files.deleteIfExists(tmp)
    } catch (e: IOException) {
        return false
    }
    return true
}
