// Shows the agent's updated working plan as a collapsible text.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.UpdatePlanToolCall
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.BorderLayout

/**
 * The card's content is built once in init and rebuilt by updateComponent whenever the tool call
 * changes.
 */
class UpdatePlanToolComponent(toolCall: UpdatePlanToolCall, project: Project) :
    AbstractToolComponent<UpdatePlanToolCall>(toolCall, project) {
    init {
        updateComponent()
    }

    override fun updateComponent() {
        // The card is rebuilt from scratch, so after an update the plan text shows collapsed
        // again, in a new panel built from the current arguments.
        removeAll()
        add(createExpandableTextPanel(TellaVanBundle.message("giga.code.agent.plan.updated"), AllIcons.Actions.MenuPaste, toolCall.arguments), BorderLayout.CENTER)
        revalidate()
        repaint()
    }
}
