package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.TodoWriteToolCall
import java.awt.BorderLayout
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBScalableIcon
import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus.COMPLETED
import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus.IN_PROGRESS
import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus.PENDING
import com.syderix.sberai.ui.ColorIcon
import java.awt.Color

class TodoToolComponent(
    toolCall: TodoWriteToolCall,
    project: Project
) : AbstractToolComponent<TodoWriteToolCall>(toolCall, project) {

    init {
        val panel = TodoToolPanel(
            isExpanded = false
        ).also { it.updateComponent(toolCall) }

        add(panel, BorderLayout.CENTER)
    }

    override fun updateComponent() {
        // no-op
    }
}

private const val checkMarkSize: Int = 12
private const val iconSize: Int = 14
private const val arcSize: Int = 6

/**
 * All three variants are 14 px with 6 px corner arcs and are scaled for the current UI scale.
 * Pending is a ColorIcon filled with the color and drawn with a border, in-progress uses
 * DotWithColor, and completed uses WithColor.
 */
internal fun createCheckboxIcon(color: Color, status: TodoWriteToolCall.TodoStatus): JBScalableIcon =
    when (status) {
        PENDING ->
            JBUIScale.scaleIcon(
                ColorIcon(
                    width = iconSize,
                    height = iconSize,
                    colorWidth = iconSize,
                    colorHeight = iconSize,
                    color = color,
                    border = true,
                    arcSize = arcSize,
                ),
            )

        IN_PROGRESS -> JBUIScale.scaleIcon(DotWithColor(iconSize, color, arcSize))
        COMPLETED ->
            JBUIScale.scaleIcon(
                WithColor(iconSize, color, arcSize),
            )
    }

internal fun TodoWriteToolCall.isCompleted() = this.todos.all { it.status == COMPLETED }
