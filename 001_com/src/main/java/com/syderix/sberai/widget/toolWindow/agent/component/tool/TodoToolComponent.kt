package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.TodoWriteToolCall
import java.awt.BorderLayout

class TodoToolComponent(
    toolCall: TodoWriteToolCall,
    project: Project
) : AbstractToolComponent<TodoWriteToolCall>(toolCall, project) {

    /**
     * The panel is filled once, collapsed, from the call given here.
     */
    init {
        val panel = TodoToolPanel(
            isCollapsed = true
        ).also { it.updateComponent(toolCall) }

        add(panel, BorderLayout.CENTER)
    }

    /**
     * Later updates to the call do not redraw this panel.
     */
    override fun updateComponent() {
        // no-op
    }
}
