/*
 * Shows a semantic search tool call as one Swing panel in BorderLayout.CENTER, with a label, icon
 * and content chosen from the call's current status. updateComponent clears the children and
 * rebuilds them from toolCall.status, and init runs it once so the component has content right
 * after construction. Most states show a single line through ToolPanel.simple; a successful search
 * instead shows an expandable panel that lists what was found.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.SemanticSearchToolCall
import com.syderix.sberai.agent.ToolCallStatus.AWAITING_APPROVAL
import com.syderix.sberai.agent.ToolCallStatus.FAILED
import com.syderix.sberai.agent.ToolCallStatus.PREPARING
import com.syderix.sberai.agent.ToolCallStatus.REJECTED
import com.syderix.sberai.agent.ToolCallStatus.RUNNING
import com.syderix.sberai.agent.ToolCallStatus.SUCCESS
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.agent.component.tool.ToolPanel.Companion.simple
import java.awt.BorderLayout

class SemanticSearchToolComponent(toolCall: SemanticSearchToolCall, project: Project) :
    AbstractToolComponent<SemanticSearchToolCall>(toolCall, project) {

    /**
     * Puts the prefix, then a space only when the prefix is non-empty, then the query in double
     * quotes: prefix Searching with query abc gives Searching "abc", and an empty prefix gives
     * just "abc".
     */
    private fun buildSearchDescription(prefix: String = ""): String {
        val builder = StringBuilder()
        builder.append(prefix)
        if (prefix.isNotEmpty()) {
            builder.append(" ")
        }
        builder.append("\"${toolCall.query}\"")
        return builder.toString()
    }

    init {
        updateComponent()
    }

    override fun updateComponent() {
        // Clearing first makes repeated calls replace the previous panel instead of stacking a
        // second one under CENTER.
        removeAll()
        when (toolCall.status) {
            AWAITING_APPROVAL -> add(
                simple(
                    buildSearchDescription(TellaVanBundle.message("giga.code.agent.rag_search.awaiting_approve")),
                    AllIcons.Actions.Find
                ), BorderLayout.CENTER
            )

            PREPARING, RUNNING -> add(
                simple(
                    buildSearchDescription(TellaVanBundle.message("giga.code.agent.rag_search.running")),
                    AnimatedIcon.Default()
                ), BorderLayout.CENTER
            )

            SUCCESS -> {
                // The !! assumes a SUCCESS call always carries a result; a null result throws
                // here.
                val result = toolCall.result!!
                val description = buildSearchDescription(
                    TellaVanBundle.message("giga.code.agent.rag_search.found", result.items.size)
                )

                // Content depends on the item count: zero items shows the not-found text,
                // otherwise each item becomes one ContextListItem inside a ListToolComponent.
                val expandablePanel = ExpandablePanel(description, AllIcons.Actions.Find) {
                    return@ExpandablePanel if (result.items.isEmpty()) {
                        simple(TellaVanBundle.message("giga.code.agent.rag_search.not_found"))
                    } else {
                        ListToolComponent(result.items.map { item -> ContextListItem(project, item) })
                    }
                }
                add(expandablePanel, BorderLayout.CENTER)
            }

            FAILED -> {
                // Uses the call's own display message when there is one, else the bundled failure
                // text; the raw errorMessage is passed to simple as its third argument.
                val errorDisplayMessage = toolCall.errorDisplayMessage
                    ?: TellaVanBundle.message("giga.code.agent.rag_search.failed")

                add(simple(errorDisplayMessage, TellaVanIcons.warning, toolCall.errorMessage), BorderLayout.CENTER)
            }

            REJECTED -> add(
                simple(
                    buildSearchDescription(TellaVanBundle.message("giga.code.agent.rag_search.declined")),
                    TellaVanIcons.rejected
                ), BorderLayout.CENTER
            )
        }

        // After swapping children, Swing needs revalidate to redo the layout and repaint to
        // redraw.
        revalidate()
        repaint()
    }

}
