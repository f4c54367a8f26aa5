/*
 * Button that, on each click, asks the supplier for a file and opens it in the project's editor; a
 * null file makes the click do nothing. A non-null event id becomes click telemetry in
 * RoundedButton.
 */
package com.syderix.sberai.widget.common.button

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import javax.swing.Icon

class OpenInEditorButton(
    project: Project,
    telemetryEventId: String? = null,
    text: String? = null,
    icon: Icon? = null,
    fileSupplier: () -> VirtualFile?,
) : RoundedButton(icon, text, telemetrySupplier = { telemetryEventId?.let(::TelemetryData) }) {

    init {
        toolTipText = "Open in Editor"
        addActionListener {
            val file = fileSupplier.invoke() ?: return@addActionListener
            // The true argument asks the editor manager to give focus to the opened editor.
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }
}
