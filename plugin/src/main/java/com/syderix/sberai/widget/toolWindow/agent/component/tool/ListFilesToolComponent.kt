/*
 * Shows one directory-listing tool call as a single row that tracks the call's status, built like
 * the glob row but describing the path and any ignore patterns instead of a search pattern. The
 * constructor renders once, and each updateComponent call clears the panel and adds a fresh row in
 * the centre. On success the row expands to show either the listed files or a not-found line, with
 * the file count in its header.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.ListFilesToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import java.awt.BorderLayout

class ListFilesToolComponent(
    toolCall: ListFilesToolCall,
    project: Project
) : AbstractToolComponent<ListFilesToolCall>(toolCall, project) {

    init {
        updateComponent()
    }

    /**
     * Unlike the glob text, no space is added after the prefix: the formatted path is appended
     * directly. Ignore entries follow in parentheses; e.g. ignore ["build", "out"] adds "
     * (ignoring: build, out)".
     */
    private fun buildListDescription(prefix: String = ""): String {
        return buildString {
            append(prefix)
            append(formatPathForDisplay(toolCall.path))
            // A null ignore list and an empty one both add nothing.
            if (!toolCall.ignore.isNullOrEmpty()) {
                // The check above already rules out null, so the elvis fallback only satisfies the
                // type.
                val ignoredPaths = toolCall.ignore ?: emptyList()
                append(" (ignoring: ${ignoredPaths.joinToString(", ")})")
            }
        }
    }

    override fun updateComponent() {
        // Clears the previous row first, so repeated status updates replace it instead of stacking
        // rows.
        removeAll()

        when (toolCall.status) {
            ToolCallStatus.AWAITING_APPROVAL -> {
                add(
                    ToolPanel.simple(
                        buildListDescription(TellaVanBundle.message("giga.code.agent.ls.awaiting_approve")),
                        AllIcons.Actions.ListFiles
                    ),
                    BorderLayout.CENTER
                )
            }

            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING -> {
                add(
                    ToolPanel.simple(
                        buildListDescription(TellaVanBundle.message("giga.code.agent.ls.running")),
                        AnimatedIcon.Default()
                    ),
                    BorderLayout.CENTER
                )
            }

            ToolCallStatus.SUCCESS -> {
                // A SUCCESS status is expected to carry a result; if it is null the !! throws and
                // no row is added.
                val listResult = toolCall.result!!

                val panel = ExpandablePanel(
                    buildListDescription(TellaVanBundle.message("giga.code.agent.ls.found", listResult.files.size)),
                    AllIcons.Actions.ListFiles
                ) {
                    if (listResult.files.isEmpty()) {
                        // Builds its own text: the not-found phrase, a space, then the path,
                        // without the ignore suffix that the other rows carry.
                        ToolPanel.simple(
                            TellaVanBundle.message("giga.code.agent.ls.not_found") + " " + formatPathForDisplay(toolCall.path),
                            null
                        )
                    } else {
                        FileListToolComponent(listResult.files, project)
                    }
                }

                add(panel, BorderLayout.CENTER)
            }

            ToolCallStatus.FAILED -> {
                // The display message is used when present, else the bundle text; the raw
                // errorMessage goes along as the third argument.
                val errorMessage = toolCall.errorDisplayMessage ?: TellaVanBundle.message("giga.code.agent.ls.failed")
                add(
                    ToolPanel.simple(errorMessage, TellaVanIcons.warning, toolCall.errorMessage),
                    BorderLayout.CENTER
                )
            }

            ToolCallStatus.REJECTED -> {
                add(
                    ToolPanel.simple(
                        buildListDescription(TellaVanBundle.message("giga.code.agent.ls.declined")),
                        TellaVanIcons.rejected
                    ),
                    BorderLayout.CENTER
                )
            }
        }

        // The children changed, so layout is recomputed before the panel repaints.
        revalidate()
        repaint()
    }
}
