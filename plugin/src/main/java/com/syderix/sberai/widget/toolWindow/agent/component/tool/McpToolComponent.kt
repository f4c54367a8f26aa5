/*
 * Renders one MCP tool call as a Swing panel whose contents depend on the call's status. The
 * constructor builds the view once through updateComponent. Each call to updateComponent clears
 * the component and adds a single panel in the BorderLayout CENTER, so calling it again after a
 * status change rebuilds the whole view. The approval and success states use an expandable panel
 * that shows the arguments, plus the result on success, with long text cut by shorten. The
 * running, failed and rejected states use a simple panel instead.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.BorderLayout
import javax.swing.Icon

class McpToolComponent(
    toolCall: McpToolCall,
    project: Project,
) :
    AbstractToolComponent<McpToolCall>(toolCall, project) {

    init {
        updateComponent()
    }

    /**
     * Builds the header text, for example prefix "Running", server "srv" and tool "t" give
     * "Running mcp `srv` tool `t` " with a trailing space; an empty prefix gives "mcp `srv` tool
     * `t` " with no leading space.
     */
    private fun buildTitle(prefix: String = ""): String {
        return buildString {
            append(prefix)
            if (prefix.isNotEmpty()) {
                append(" ")
            }
            append("mcp `${toolCall.serverName}` ")
            append("tool `${toolCall.toolName}` ")
        }
    }

    override fun updateComponent() {
        // Without clearing first, each rebuild would add another CENTER child on top of the old
        // one.
        removeAll()

        when (toolCall.status) {
            ToolCallStatus.AWAITING_APPROVAL -> {
                val title = buildTitle(TellaVanBundle.message("giga.code.agent.mcp.awaiting_approve"))
                // The raw arguments follow a localized label and a newline; they are not
                // reformatted.
                val content = TellaVanBundle.message("giga.code.agent.mcp.arguments") + ":\n" + toolCall.arguments
                add(
                    expandablePanel(title, content),
                    BorderLayout.CENTER
                )
            }
            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING -> {
                add(
                    ToolPanel.simple(
                        buildTitle(TellaVanBundle.message("giga.code.agent.mcp.running")),
                        AnimatedIcon.Default(),
                        TellaVanBundle.message("giga.code.agent.mcp.arguments") + ":\n" + toolCall.arguments
                    ),
                    BorderLayout.CENTER
                )
            }
            ToolCallStatus.SUCCESS -> {
                val title = buildTitle()
                // The body holds the arguments and the result, separated by a blank line.
                val content = buildString {
                    append("${TellaVanBundle.message("giga.code.agent.mcp.arguments")}:\n")
                    append(toolCall.arguments)
                    append("\n\n${TellaVanBundle.message("giga.code.agent.mcp.result")}:\n")
                    append(toolCall.result)
                }
                add(expandablePanel(title, content), BorderLayout.CENTER)
            }
            ToolCallStatus.FAILED -> {
                // Prefers the call's display message and otherwise falls back to a localized text
                // formatted with the server and tool names; the raw errorMessage goes in the
                // detail text.
                add(
                    ToolPanel.simple(
                        toolCall.errorDisplayMessage
                            ?: TellaVanBundle.message(
                                "giga.code.agent.mcp.failed",
                                toolCall.serverName,
                                toolCall.toolName
                            ),
                        TellaVanIcons.warning,
                        toolCall.errorMessage
                    ),
                    BorderLayout.CENTER
                )
            }
            ToolCallStatus.REJECTED -> {
                add(
                    ToolPanel.simple(
                        buildTitle(TellaVanBundle.message("giga.code.agent.mcp.declined")),
                        TellaVanIcons.rejected
                    ),
                    BorderLayout.CENTER
                )
            }
        }

        // After the children are swapped, the layout is recalculated and repainted so the new
        // panel shows up.
        revalidate()
        repaint()
    }

    private fun expandablePanel(
        title: String,
        text: String,
        icon: Icon = AllIcons.Webreferences.Server,
    ): ExpandablePanel = ExpandablePanel(title, icon) {
        // Wrapping at word boundaries keeps long argument or result lines inside the panel width.
        RoundedTextArea(shorten(text)).apply {
            wrapStyleWord = true
            lineWrap = true
        }
    }
}

/**
 * Trims the text to maxLength with a suffix length of 0, so only the beginning is kept, followed
 * by the localized truncation marker. A 20000-character result is cut to about 15000 characters,
 * and its tail is dropped.
 */
private fun shorten(text: String, maxLength: Int = 15000): String {
    return StringUtil.shortenTextWithEllipsis(
        text,
        maxLength,
        0,
        "\n\n...<${TellaVanBundle.message("giga.code.agent.mcp.output.truncated")}>..."
    )
}
