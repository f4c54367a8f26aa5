/*
 * Tools that act on the session rather than on files: shell commands, the to-do list, questions to
 * the user, skills and plan-mode switches. They read and set the AgentToolSession's fields and
 * call its user callbacks. Entering plan mode asks for approval only when the session is not
 * already in it, while leaving it needs an existing plan file and approval. Shell commands are
 * refused while in plan mode.
 */
package com.syderix.sberai.agent.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import com.syderix.sberai.agent.QuestionInfo
import com.syderix.sberai.agent.QuestionOption
import com.syderix.sberai.agent.koog.ExecuteCommandToolArgs
import com.syderix.sberai.agent.koog.SkillToolArgs
import com.syderix.sberai.agent.koog.Todo
import com.syderix.sberai.agent.prompt.ResponsePrompts
import com.syderix.sberai.agent.services.PlanFileNotFoundException
import com.syderix.sberai.skills.service.SkillLoadResult
import com.syderix.sberai.skills.service.SkillsService
import kotlin.io.path.exists
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Default and longest time a shell command may run, in milliseconds. */
private const val DEFAULT_COMMAND_TIMEOUT = 120_000L
/**
 * Upper bound applied to any timeout the model asks for.
 */
private const val MAX_COMMAND_TIMEOUT = 600_000L

class RunShellCommandTool(private val session: AgentToolSession) : TellaVanTool<ExecuteCommandToolArgs>(
    typeToken<ExecuteCommandToolArgs>(), "run_shell_command",
    "Runs a shell command in the project folder and returns its output (stdout and stderr) and a non-zero exit code. " +
        "Commands on the blocked list are refused.",
) {
    override suspend fun execute(args: ExecuteCommandToolArgs): String {
        // Plan mode is checked before the timeout or the command is looked at.
        session.checkCommand()
        // A missing timeout becomes 120000 ms; 0 becomes 1, and 900000 becomes 600000.
        val timeout = (args.timeout ?: DEFAULT_COMMAND_TIMEOUT).coerceIn(1, MAX_COMMAND_TIMEOUT)
        // The whole flow is collected before replying; the pieces are joined without a separator
        // because each one already ends with its own line break.
        return ResponsePrompts.commandResult(session.service.executeCommand(args.command, timeout).toList().joinToString(""))
    }
}

@Serializable
data class TodoWriteArgs(
    @property:LLMDescription("The whole updated to-do list; status is pending, in_progress or completed")
    val todos: List<Todo>,
)

class TodoWriteTool(private val session: AgentToolSession) : TellaVanTool<TodoWriteArgs>(
    typeToken<TodoWriteArgs>(), "todo_write",
    "Replaces the to-do list of the current task. Use it to plan multi-step work and mark progress.",
) {
    override suspend fun execute(args: TodoWriteArgs): String {
        // The list is replaced, not merged, so the model must send every item each time.
        session.todos = args.todos
        return "Todos have been modified successfully. Continue with the current task, keeping the list up to date."
    }
}

@Serializable
data class QuestionArgs(
    @property:LLMDescription("The question to ask")
    val question: String,
    @property:LLMDescription("A short label of the question")
    val header: String? = null,
    @property:LLMDescription("The answers to choose from")
    val options: List<OptionArgs> = emptyList(),
    @property:LLMDescription("Whether several options may be chosen")
    @SerialName("multiSelect")
    val multiSelect: Boolean = false,
)

@Serializable
data class OptionArgs(val label: String, val description: String = "")

@Serializable
data class AskUserQuestionArgs(
    @property:LLMDescription("The questions to ask the user")
    val questions: List<QuestionArgs>,
)

class AskUserQuestionTool(private val session: AgentToolSession) : TellaVanTool<AskUserQuestionArgs>(
    typeToken<AskUserQuestionArgs>(), "ask_user_question",
    "Asks the user one or more questions, each with options to choose from, and returns the answers.",
) {
    override suspend fun execute(args: AskUserQuestionArgs): String {
        // Each question keeps its option labels and descriptions, its multi-select flag and its
        // header.
        val questions = args.questions.map { q -> QuestionInfo(q.question, q.options.map { QuestionOption(it.label, it.description) }, q.multiSelect, q.header) }
        // A session without askUser, or a callback that returns null, produces this fallback text
        // instead of an error, so the model carries on.
        val result = session.askUser?.invoke(questions)
            ?: return "The user is not available to answer questions. Continue with your best judgement and state the assumptions you made."
        return ResponsePrompts.questionAnswerResult(questions, result)
    }
}

class SkillTool(private val session: AgentToolSession) : TellaVanTool<SkillToolArgs>(
    typeToken<SkillToolArgs>(), "skill",
    "Loads the instructions of a skill (a SKILL.md of the project, global or built-in skills) by its name.",
) {
    /**
     * A skill that is not found is reported to the model as ordinary text, not as a failed call.
     */
    override suspend fun execute(args: SkillToolArgs): String = when (val result = SkillsService.getInstance(session.project).loadSkillContent(args.name)) {
        is SkillLoadResult.Success -> result.resultForModel
        is SkillLoadResult.NotFound -> result.message
    }
}

@Serializable
class NoArgs

class EnterPlanModeTool(private val session: AgentToolSession) : TellaVanTool<NoArgs>(
    typeToken<NoArgs>(), "enter_plan_mode",
    "Switches to plan mode: read-only exploration and a written plan (in the plan file) before any change is made.",
) {
    override suspend fun execute(args: NoArgs): String {
        // Approval is asked only when switching from normal mode; if plan mode is already on, the
        // call just reports the plan file again.
        if (!session.planMode && !session.approveModeSwitch(true)) return "The user declined switching to plan mode."
        session.planMode = true
        // The reply includes the plan file path and whether the file already exists.
        return ResponsePrompts.modeSwitchResult(true, session.planFile.toString(), session.planFile.exists())
    }
}

class ExitPlanModeTool(private val session: AgentToolSession) : TellaVanTool<NoArgs>(
    typeToken<NoArgs>(), "exit_plan_mode",
    "Presents the plan file to the user for approval and, once approved, leaves plan mode to implement it.",
) {
    override suspend fun execute(args: NoArgs): String {
        // A plan must have been written before the user is asked to approve it.
        if (!session.planFile.exists()) throw PlanFileNotFoundException(session.planFile.toString())
        // When the user declines, planMode stays true and the writing tools remain blocked.
        if (!session.approveModeSwitch(false)) return "The user has not approved the plan; plan mode stays active and no changes may be made."
        session.planMode = false
        // Existence is passed as true, since it was checked above.
        return ResponsePrompts.modeSwitchResult(false, session.planFile.toString(), true)
    }
}
