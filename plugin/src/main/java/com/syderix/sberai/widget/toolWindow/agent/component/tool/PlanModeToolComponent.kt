/*
 * Shows the progress of a plan-mode tool call in the agent tool window. An EnterPlanModeToolCall
 * always shows a fixed "enabled" row, whatever its status. Any other call is drawn according to
 * its status. In the awaiting-approval and success states, createPlanPanel adds a clickable link
 * to the plan file when planFilePath is set. Like the other tool components, updateComponent
 * clears the component and rebuilds its single CENTER child, and the constructor calls it once.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.agent.EnterPlanModeToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.service.logging.model.telemetry.PlanModeTelemetry
import com.syderix.sberai.util.FileEditorUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.font.TextAttribute
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class PlanModeToolComponent(
    toolCall: ToolCall,
    project: Project,
    private val planFilePath: String? = null
) : AbstractToolComponent<ToolCall>(toolCall, project) {

    /**
     * Picks the branch taken in updateComponent; for enter calls the status is never consulted.
     */
    private val isEnterPlanMode = toolCall is EnterPlanModeToolCall

    init {
        updateComponent()
    }

    override fun updateComponent() {
        removeAll()

        if (isEnterPlanMode) {
            val panel = ToolPanel.simple(
                TellaVanBundle.message("giga.code.agent.plan.enabled"),
                AllIcons.Actions.MenuPaste
            )
            add(panel, BorderLayout.CENTER)
        } else {
            // This branch covers all calls that are not enter calls, and each status maps to
            // exactly one panel.
            when (toolCall.status) {
                ToolCallStatus.PREPARING,
                ToolCallStatus.RUNNING -> {
                    val panel = ToolPanel.simple(
                        TellaVanBundle.message("giga.code.agent.plan.enabling"),
                        AnimatedIcon.Default()
                    )
                    add(panel, BorderLayout.CENTER)
                }
                // A plan waiting for the user's decision gets the same linked row as an approved
                // plan; only the text and the icon differ.
                ToolCallStatus.AWAITING_APPROVAL -> {
                    val panel = createPlanPanel(
                        TellaVanBundle.message("giga.code.agent.plan.ready"),
                        AllIcons.Actions.MenuPaste
                    )
                    add(panel, BorderLayout.CENTER)
                }
                ToolCallStatus.SUCCESS -> {
                    val panel = createPlanPanel(
                        TellaVanBundle.message("giga.code.agent.plan.approved"),
                        AllIcons.Actions.Checked
                    )
                    add(panel, BorderLayout.CENTER)
                }
                ToolCallStatus.REJECTED -> {
                    val panel = ToolPanel.simple(
                        TellaVanBundle.message("giga.code.agent.plan.declined"),
                        TellaVanIcons.rejected
                    )
                    add(panel, BorderLayout.CENTER)
                }
                // Uses the call's display message when there is one, otherwise a generic localized
                // "failed to switch" text.
                ToolCallStatus.FAILED -> {
                    val panel = ToolPanel.simple(
                        toolCall.errorDisplayMessage
                            ?: TellaVanBundle.message("giga.code.agent.plan.failed_to_switch"),
                        TellaVanIcons.warning
                    )
                    add(panel, BorderLayout.CENTER)
                }
            }
        }

        revalidate()
        repaint()
    }

    private fun createPlanPanel(text: String, icon: Icon): JPanel {
        // With no plan path, the row looks like the other simple states and has no link.
        val filePath = planFilePath ?: return ToolPanel.simple(text, icon)

        // The link shows only the last path segment, for example "/proj/plans/plan.md" shows
        // "plan.md". A path with no "/" is shown whole.
        val fileName = filePath.substringAfterLast("/")

        // Compact row: icon, status text and a link that opens the plan file
        val fg = UIUtils.grayTextColor

        val iconLabel = JLabel(icon).apply {
            // The 5-pixel right border is the only gap between the icon and the text, because the
            // row's FlowLayout uses zero gaps.
            border = EmptyBorder(0, 0, 0, 5)
        }
        // The trailing " · " separates the status text from the file-name link.
        val textLabel = JLabel("$text · ").apply {
            font = TellaVanStyle.fonts.label
            foreground = fg
        }
        val linkLabel = JLabel(fileName).apply {
            // The underline and the hand cursor make the file name look like a link while keeping
            // the label font and gray color.
            font = TellaVanStyle.fonts.label.deriveFont(
                mapOf(TextAttribute.UNDERLINE to TextAttribute.UNDERLINE_ON)
            )
            foreground = fg
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Opens the full path, not the shortened name, and records a telemetry event
                    // on every click.
                    FileEditorUtils.openFileInEditor(filePath, project)
                    PlanModeTelemetry.firePlanOpened()
                }
            })
        }

        // An outer BorderLayout panel wraps an inner left-aligned FlowLayout, so the labels sit in
        // one tight row at the left. The background is set on both panels so they match the
        // surrounding tool panel.
        return JPanel(BorderLayout()).apply {
            background = UIUtils.panelBackground
            add(
                JPanel().apply {
                    background = UIUtils.panelBackground
                    layout = FlowLayout(FlowLayout.LEFT, 0, 0)
                    add(iconLabel)
                    add(textLabel)
                    add(linkLabel)
                },
                BorderLayout.CENTER
            )
        }
    }
}
