/*
 * Shows one glob tool call as a single row whose text and icon follow the call's current status.
 * The constructor builds the row at once, and updateComponent clears the panel and builds it again
 * each time it runs, placing the new row in the centre. Most rows join a localized status phrase
 * with the glob pattern and the formatted path. A successful call instead gets an expandable row
 * whose header gives the match count and whose body lists the matched files or shows a not-found
 * line.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.GlobToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import java.awt.BorderLayout

class GlobToolComponent(
    toolCall: GlobToolCall,
    project: Project
) : AbstractToolComponent<GlobToolCall>(toolCall, project) {

    /**
     * Runs after the base constructor has stored toolCall and project, so the first render can
     * read them.
     */
    init {
        updateComponent()
    }

    /**
     * Joins the prefix, one space only when the prefix is non-empty, the pattern, then the
     * formatted path with no separator; e.g. prefix "P" and pattern "*.kt" give "P *.kt" followed
     * directly by the path text.
     */
    private fun buildGlobDescription(prefix: String = ""): String {
        return buildString {
            append(prefix)
            if (prefix.isNotEmpty()) {
                append(" ")
            }
            append(toolCall.pattern)
            append(formatPathForDisplay(toolCall.path))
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
                        buildGlobDescription(TellaVanBundle.message("giga.code.agent.glob.awaiting_approve")),
                        AllIcons.Actions.Find
                    ),
                    BorderLayout.CENTER
                )
            }

            // Preparing and running share the same phrase and a spinning icon.
            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING -> {
                add(
                    ToolPanel.simple(
                        buildGlobDescription(TellaVanBundle.message("giga.code.agent.glob.running")),
                        AnimatedIcon.Default()
                    ),
                    BorderLayout.CENTER
                )
            }

            ToolCallStatus.SUCCESS -> {
                // A SUCCESS status is expected to carry a result; if it is null the !! throws and
                // no row is added.
                val globResult = toolCall.result!!

                // The header passes the file count into the message; the lambda supplies the body:
                // a not-found row for an empty list, or the file list otherwise.
                val panel = ExpandablePanel(
                    buildGlobDescription(TellaVanBundle.message("giga.code.agent.glob.found", globResult.files.size)),
                    AllIcons.Actions.Find
                ) {
                    if (globResult.files.isEmpty()) {
                        ToolPanel.simple(
                            buildGlobDescription(TellaVanBundle.message("giga.code.agent.glob.not_found")),
                            null
                        )
                    } else {
                        FileListToolComponent(globResult.files, project)
                    }
                }

                add(panel, BorderLayout.CENTER)
            }

            ToolCallStatus.FAILED -> {
                // The display message is used when present, else the bundle text; the raw
                // errorMessage is still passed as a third argument, and the pattern and path are
                // not shown.
                val errorMessage = toolCall.errorDisplayMessage ?: TellaVanBundle.message("giga.code.agent.glob.failed")
                add(
                    ToolPanel.simple(errorMessage, TellaVanIcons.warning, toolCall.errorMessage),
                    BorderLayout.CENTER
                )
            }

            ToolCallStatus.REJECTED -> {
                add(
                    ToolPanel.simple(
                        buildGlobDescription(TellaVanBundle.message("giga.code.agent.glob.declined")),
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
