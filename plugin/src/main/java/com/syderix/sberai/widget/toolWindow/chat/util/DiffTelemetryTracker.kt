package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder

/**
 * Records the edits the user takes over from a chat answer in the diff viewer (changes to the
 * file's side of the diff) as AI changes of the Ask chat.
 */
internal class DiffTelemetryTracker(private val project: Project, private val document: Document) : DocumentListener {
    /** While set, changes to the document are not recorded (e.g. when the viewer itself resets it). */
    var suppressRecording = false

    fun attach() = document.addDocumentListener(this)

    fun detach() = document.removeDocumentListener(this)

    override fun documentChanged(event: DocumentEvent) {
        if (suppressRecording || project.isDisposed) return
        // Only edits of a real file count; a plain text side has nowhere to go.
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        AiChangeEventRecorder.recordAskChange(project, file.path, event.newFragment.toString(), event.oldFragment.toString())
    }
}
