package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.widget.common.CornerLocation
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils

class TodoInputPanel : BorderLayoutPanel() {

    private var toolCall: TodoWriteToolCall? = null
    /**
     * Set when a send hides a finished list; only updateTodoList clears it.
     */
    private var hiddenOnSend = false
    private val panel = object : TodoToolPanel(
        backgroundColor = UIUtils.textInputBackground
    ) {
        override fun createMainPanel(): RoundedPanel =
            RoundedPanel(
                borderColor = UIUtils.userMessageBorder,
                cornerLocation = CornerLocation.TOP,
                backgroundColor = UIUtils.textInputBackground
            ).apply {
                border = JBUI.Borders.empty(8, 1, 10, 1)
            }
    }

    init {
        addToCenter(panel)
    }

    /**
     * Outside agent mode, or before any list has been accepted, the panel is always hidden.
     */
    fun updateVisibility(isAgentMode: Boolean, onSendMessage: Boolean = false) {
        val toolCall = this.toolCall
        if (isAgentMode && toolCall != null) {
            if (onSendMessage && toolCall.isCompleted()) {
                isVisible = false
                hiddenOnSend = true
            } else {
                isVisible = !hiddenOnSend
            }
        } else {
            isVisible = false
        }
    }

    fun updateTodoList(todoWriteToolCall: TodoWriteToolCall) {
        if (toolCall == todoWriteToolCall) return
        if (todoWriteToolCall.agentId != "agent 'main'") return
        if (toolCall == null && todoWriteToolCall.isCompleted()) return

        hiddenOnSend = false
        isVisible = true
        toolCall = todoWriteToolCall
        panel.updateComponent(todoWriteToolCall)
    }
}
