/*
 * Shows a file search tool call, described by its quoted pattern, an optional glob filter and a
 * path, with wording and icon chosen by the call's status. buildSearchDescription assembles that
 * description after a status-specific prefix, and every status except FAILED uses it. On SUCCESS
 * the row becomes an ExpandablePanel: its heading carries the match count, and its details list
 * the found files or show a not-found note when the list is empty. updateComponent discards and
 * rebuilds the children, and init calls it once.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.SearchFilesToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import java.awt.BorderLayout

class SearchFilesToolComponent(
    toolCall: SearchFilesToolCall,
    project: Project,
) : AbstractToolComponent<SearchFilesToolCall>(toolCall, project) {

    init {
        updateComponent()
    }

    private fun buildSearchDescription(prefix: String = ""): String {
        return buildString {
            append(prefix)

            // The separating space is added only for a non-empty prefix, so the default empty
            // prefix makes the description start directly with the quoted pattern.
            if (prefix.isNotEmpty()) {
                append(" ")
            }

            // Example: prefix P, pattern foo and glob *.kt give P "foo", then a space and the glob
            // message for *.kt, then the path text.
            append("\"${toolCall.pattern}\"")

            val glob = toolCall.glob

            if (glob != null) {
                append(' ')
                append(TellaVanBundle.message("giga.code.agent.grep.description", glob))
            }

            // No separator is added here before the path text; any spacing comes from
            // formatPathForDisplay's output.
            append(formatPathForDisplay(toolCall.path))
        }
    }

    override fun updateComponent() {
        removeAll()
        when (toolCall.status) {
            ToolCallStatus.AWAITING_APPROVAL -> {
                add(
                    ToolPanel.simple(
                        text = buildSearchDescription(TellaVanBundle.message("giga.code.agent.grep.awaiting_approve")),
                        icon = AllIcons.Actions.Find,
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING -> {
                add(
                    ToolPanel.simple(
                        text = buildSearchDescription(TellaVanBundle.message("giga.code.agent.grep.running")),
                        icon = AnimatedIcon.Default(),
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.SUCCESS -> {
                // result is read once and captured by detailsFactory, so the count in the heading
                // and the listed files come from the same object.
                val result = toolCall.result!!

                add(
                    ExpandablePanel(
                        text = buildSearchDescription(
                            TellaVanBundle.message("giga.code.agent.grep.found", result.files.size)
                        ),
                        icon = AllIcons.Actions.Find,
                        detailsFactory = {
                            if (result.files.isEmpty()) {
                                // An empty result can still be expanded; it then shows a not-found
                                // message instead of an empty file list.
                                ToolPanel.simple(
                                    text = TellaVanBundle.message("giga.code.agent.grep.not_found"),
                                )
                            } else {
                                FileListToolComponent(result.files, project)
                            }
                        },
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.FAILED -> {
                add(
                    ToolPanel.simple(
                        text = toolCall.errorDisplayMessage ?: TellaVanBundle.message("giga.code.agent.grep.failed"),
                        icon = TellaVanIcons.warning,
                        tooltip = toolCall.errorMessage,
                    ),
                    BorderLayout.CENTER,
                )
            }

            ToolCallStatus.REJECTED -> {
                add(
                    ToolPanel.simple(
                        text = buildSearchDescription(TellaVanBundle.message("giga.code.agent.grep.declined")),
                        icon = TellaVanIcons.rejected,
                    ),
                    BorderLayout.CENTER,
                )
            }
        }

        // Required after swapping children so the new row is laid out and painted.
        revalidate()
        repaint()
    }
}
