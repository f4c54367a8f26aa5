/*
 * Shows a skill tool call as one Swing line in BorderLayout.CENTER, with text and icon picked from
 * the call's status and the skill name filled into bundle messages. init runs updateComponent once
 * at construction, and each later call clears and rebuilds the line from the current status.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.SkillToolCall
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

class SkillToolComponent(toolCall: SkillToolCall, project: Project) :
    AbstractToolComponent<SkillToolCall>(toolCall, project) {

    init {
        updateComponent()
    }

    /**
     * Each branch adds exactly one simple panel, so a refresh always swaps one child for another.
     */
    override fun updateComponent() {
        removeAll()
        when (toolCall.status) {
            PREPARING, RUNNING -> {
                add(
                    simple(TellaVanBundle.message("giga.code.agent.skill.running", toolCall.name), AnimatedIcon.Default()),
                    BorderLayout.CENTER
                )
            }

            SUCCESS -> {
                add(
                    simple(TellaVanBundle.message("giga.code.agent.skill.success", toolCall.name), AllIcons.Actions.Checked),
                    BorderLayout.CENTER
                )
            }

            FAILED -> {
                val errorDisplayMessage = toolCall.errorDisplayMessage
                    ?: TellaVanBundle.message("giga.code.agent.skill.failed", toolCall.name)
                // Unlike the search component, no raw errorMessage is passed to simple here, only
                // the display text and the warning icon.
                add(simple(errorDisplayMessage, TellaVanIcons.warning), BorderLayout.CENTER)
            }

            // Awaiting approval and rejected look the same: the skill description line with the
            // checked icon.
            AWAITING_APPROVAL, REJECTED -> {
                add(
                    simple(TellaVanBundle.message("giga.code.agent.skill.desc", toolCall.name), AllIcons.Actions.Checked),
                    BorderLayout.CENTER
                )
            }
        }

        // revalidate and repaint make Swing lay out and redraw the replaced child.
        revalidate()
        repaint()
    }

}
