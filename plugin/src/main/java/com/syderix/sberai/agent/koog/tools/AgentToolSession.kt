package com.syderix.sberai.agent.koog.tools

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.QuestionInfo
import com.syderix.sberai.agent.QuestionResult
import com.syderix.sberai.agent.koog.Todo
import com.syderix.sberai.agent.services.PlanModeToolBlockedException
import com.syderix.sberai.agent.services.ToolService
import com.syderix.sberai.agent.services.ToolServiceImpl
import java.nio.file.Path
import java.util.UUID

/**
 * What the tools of one agent session share: the project, plan mode with its plan file (the only file plan mode may
 * write), the to-do list, and the user's part (answers to questions, approval to leave plan mode); without a user
 * (headless runs) questions get no answers and plan mode is not left.
 */
class AgentToolSession(
    val project: Project,
    planMode: Boolean = false,
    val askUser: (suspend (List<QuestionInfo>) -> QuestionResult?)? = null,
    val approveModeSwitch: suspend (toPlan: Boolean) -> Boolean = { it },
    private val planFileName: String = "plan-${UUID.randomUUID().toString().take(8)}.md",
) {
    @Volatile
    var planMode: Boolean = planMode

    @Volatile
    var todos: List<Todo> = emptyList()

    val service: ToolServiceImpl get() = ToolService.getInstance(project) as ToolServiceImpl

    val planFile: Path by lazy { service.resolve(".tellavan/plans/$planFileName") }

    /** In plan mode only the plan file may be written. */
    fun checkWrite(path: Path) {
        if (planMode && path.normalize() != planFile) throw PlanModeToolBlockedException()
    }

    /** Shell commands may change anything, so plan mode refuses them. */
    fun checkCommand() {
        if (planMode) throw PlanModeToolBlockedException()
    }
}
