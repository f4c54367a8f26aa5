/*
 * Reads and replaces a file's text through its IDE Document, under read and write actions, and
 * tests whether a directory accepts a written file; a missing Document raises an error.
 */
package com.syderix.sberai.util.extention

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import java.io.IOException
import java.nio.file.Files

fun VirtualFile.setText(project: Project, content: String) {
    WriteAction.runAndWait<RuntimeException> {
        val document = FileDocumentManager.getInstance().getDocument(this)
            ?: error("Document not found: $path")
        document.setText(content)
        // Committing right after setText keeps the PSI tree in step with the new text for later
        // readers.
        PsiDocumentManager.getInstance(project).commitDocument(document)
    }
}

fun VirtualFile.getText(): String = ReadAction.compute<String, RuntimeException> {
    FileDocumentManager.getInstance().getDocument(this)?.text
        ?: error("Document not found: $path")
}

/** [getText] read as a property, as most callers do. */
val VirtualFile.text: String
    /**
     * JvmName avoids a JVM signature clash with the getText() extension, which compiles to the
     * same getter name.
     */
    @JvmName("textOf") get() = getText()

fun VirtualFile.isFolderWritable(): Boolean {
    if (!isDirectory) return false
    val tmp = toNioPath().resolve(".tmp.tmp.tmp")
    return try {
        Files.writeString(tmp, "abc")
        Files.deleteIfExists(tmp)
        true
    } catch (e: IOException) {
        false
    }
}
