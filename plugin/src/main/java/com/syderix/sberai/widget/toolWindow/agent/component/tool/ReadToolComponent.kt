/*
 * Shows a file-read tool call as a single row whose text and icon follow the call's status. Every
 * branch except FAILED describes the target with buildReadingText, which joins the file name with
 * an optional line range taken from the call's offset and limit. Only the SUCCESS row is
 * clickable: it opens the file in the editor and sends a usage event. updateComponent clears and
 * rebuilds the row each time, and init runs it once so the row shows at once.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.util.FileEditorUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.agent.ReadFileToolCall
import java.awt.BorderLayout

class ReadToolComponent(
    toolCall: ReadFileToolCall,
    project: Project,
) : AbstractToolComponent<ReadFileToolCall>(toolCall, project) {

    init {
        updateComponent()
    }

    override fun updateComponent() {
        removeAll()
        // Each branch adds exactly one panel at BorderLayout.CENTER. FAILED leaves out the file
        // description and shows the error text instead.
        when (toolCall.status) {
            ToolCallStatus.AWAITING_APPROVAL -> {
                val readingText = buildReadingText()
                add(
                    ToolPanel.simple(
                        text = TellaVanBundle.message("giga.code.agent.read.awaiting_approve", readingText),
                        icon = AllIcons.General.InspectionsEye,
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING -> {
                val readingText = buildReadingText()
                add(
                    ToolPanel.simple(
                        text = TellaVanBundle.message("giga.code.agent.read.running", readingText),
                        icon = AnimatedIcon.Default(),
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.SUCCESS -> {
                val readingText = buildReadingText()
                // The action reads toolCall.filePath at click time, not when the panel is built.
                // The usage event is sent after the file is opened.
                add(
                    ToolPanel.clickable(
                        text = TellaVanBundle.message("giga.code.agent.read.success", readingText),
                        icon = AllIcons.General.InspectionsEye,
                        action = {
                            FileEditorUtils.openFileInEditor(toolCall.filePath, project)
                            send("chat_window.agent.toolpanel.read_file.clicked")
                        },
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.FAILED -> {
                add(
                    ToolPanel.simple(
                        text = toolCall.errorDisplayMessage ?: TellaVanBundle.message("giga.code.agent.read.failed"),
                        icon = TellaVanIcons.warning,
                        tooltip = toolCall.errorMessage,
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.REJECTED -> {
                val readingText = buildReadingText()
                add(
                    ToolPanel.simple(
                        text = TellaVanBundle.message("giga.code.agent.read.declined", readingText),
                        icon = TellaVanIcons.rejected,
                    ),
                    BorderLayout.CENTER,
                )
            }
        }

        // Needed after replacing the children so Swing lays out and redraws the new row.
        revalidate()
        repaint()
    }

    private fun buildReadingText() = buildString {
        append(getFileName(toolCall.filePath))

        val startLine = toolCall.offset
        val lineCount = toolCall.limit
        // A range is appended only when at least one of offset or limit is present.
        if (startLine != null || lineCount != null) {
            val formatStart = (startLine ?: 0) + 1
            val formatEnd = if (lineCount != null && startLine != null) {
                startLine + lineCount
            } else {
                TellaVanBundle.message("giga.code.agent.read.file.end")
            }
            append(" (${TellaVanBundle.message("giga.code.agent.read.file.lines")} $formatStart-$formatEnd)")
        }
    }
}
