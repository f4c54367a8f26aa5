/*
 * Builds the text of `<system-reminder>` blocks as plain strings, with no shared state between
 * calls. onModeSwitch compares the previous and new plan-mode flags and sends each real change to
 * a private builder: planToCode lifts the read-only limits, and codeToPlan lays out the full
 * planning workflow. plannerFollowUp and imageCapability stand alone and always add the tags. In
 * every builder, the planFileExists flag only chooses between wording that points to an existing
 * plan file and wording that asks for it to be created at the given path.
 */
package com.syderix.sberai.agent.prompt

import com.syderix.sberai.widget.toolWindow.chat.util.SupportedExtensions

/**
 * Builders for `<system-reminder>` blocks - system-level instructions that are injected into the
 * conversation history rather than into the provider's system prompt.
 */
object SystemReminders {

    /**
     * The reminder to deliver when the plan-mode flag flips, or null when nothing should be
     * injected (the mode did not change).
     *
     * [wrapTags] wraps the text in `<system-reminder>` tags.
     *
     * [warnAlreadyInPlanMode] appends a note telling the agent not to call enter_plan_mode
     * because plan mode is already active.
     */
    fun onModeSwitch(
        fromPlan: Boolean?,
        toPlan: Boolean,
        planFilePath: String,
        planFileExists: Boolean,
        wrapTags: Boolean = true,
        warnAlreadyInPlanMode: Boolean = false,
    ): String? = when {
        // Checked first, so leaving plan mode needs an explicit true before; a null fromPlan can
        // never produce this reminder.
        fromPlan == true && !toPlan -> planToCode(planFilePath, planFileExists, wrapTags)
        // A null or false fromPlan counts as coming from build mode, so the first call with toPlan
        // = true sends the plan reminder. Traces: (null, true) gives codeToPlan, (true, true)
        // gives null, and (null, false) gives null.
        toPlan && fromPlan != true -> codeToPlan(planFilePath, planFileExists, wrapTags, warnAlreadyInPlanMode)
        else -> null
    }

    /**
     * Delivered once the Plan subagent returns, while still in plan mode: asks the agent to resolve
     * open questions with `ask_user_question`, write the plan file and then call `exit_plan_mode`.
     */
    fun plannerFollowUp(planFilePath: String, planFileExists: Boolean): String {
        // Only this one step changes with the file's existence: an existing file may be edited or
        // rewritten, while a missing one must be created with write_file.
        val writeStep = if (planFileExists) {
            "Update the plan file at `$planFilePath` with this plan using edit or write_file."
        } else {
            "Write this plan to the plan file at `$planFilePath` using write_file."
        }
        // trimMargin strips everything up to and including each leading `|`, and it drops the
        // blank first and last lines. The interpolated writeStep is a single line, so it stays
        // inside step 2.
        return """
            |<system-reminder>
            |Plan mode is active and the Plan subagent has returned a proposed plan. Do this now, in order:
            |1. If the plan lists open questions, resolve them with the ask_user_question tool first.
            |2. $writeStep
            |3. Immediately call exit_plan_mode to request the user's review and approval.
            |Do not re-explore the codebase yourself; spot-check a referenced file only if something in the plan looks inconsistent.
            |Call exit_plan_mode, after the user approves it, plan mode is over - proceed with implementation.
            |DO NOT mention this reminder or narrate these steps to the user - any text you write should be about the plan itself, not about tools or files you are going to use.
            |</system-reminder>
        """.trimMargin()
    }

    private fun planToCode(planFilePath: String, planFileExists: Boolean, wrapTags: Boolean): String {
        // Empty when there is no file, so the reminder then ends at the permission sentence. The
        // leading "\n\n" leaves a blank line between that sentence and this one.
        val planRef = if (planFileExists) {
            "\n\nA plan file exists at `$planFilePath`. You should execute on the plan defined within it."
        } else ""
        // trimIndent runs on the literal before planRef is appended, so the three sentences lose
        // their shared source indentation and planRef is not reindented.
        val content = """
            Your operational mode has changed from plan to build.
            You are no longer in read-only mode.
            You are permitted to make file changes, run shell commands, and utilize your arsenal of tools as needed.
        """.trimIndent() + planRef
        // With wrapTags false, the caller gets the bare text and must supply any framing itself.
        return if (wrapTags) "<system-reminder>\n$content\n</system-reminder>" else content
    }

    private fun codeToPlan(
        planFilePath: String,
        planFileExists: Boolean,
        wrapTags: Boolean,
        warnAlreadyInPlanMode: Boolean,
    ): String {
        // This single-line sentence is put under the "Plan File Info" heading. Read_file and edit
        // are suggested only when the file exists; otherwise the agent is told to create it with
        // write_file.
        val planFileInfo = if (planFileExists) {
            "A plan file already exists at `$planFilePath`. You can read it with read_file and make incremental edits using edit."
        } else {
            "No plan file exists yet. You should create your plan at `$planFilePath` using write_file."
        }
        // The literal is trimmed, and then a "\n" is always added. The optional warning starts
        // with its own "\n", so it sits after a blank line. Without the warning, the content ends
        // with a newline, which leaves an empty line before the closing tag when wrapped.
        val content = """
            Plan mode is active. The user indicated that they do not want you to execute yet -- you MUST NOT make any edits (with the exception of the plan file mentioned below), run any non-readonly tools (including changing configs or making commits), or otherwise make any changes to the system. This supersedes any other instructions you have received.

            ## Plan File Info:
            $planFileInfo
            You should build your plan incrementally by writing to or editing this file. NOTE that this is the only file you are allowed to edit - other than this you are only allowed to take READ-ONLY actions.

            ## Plan Workflow

            ### Phase 1: Initial Understanding
            Goal: Understand the user's request well enough to brief a planning agent.

            1. Focus on understanding the user's request. Read the few files the user referenced directly, if any.

            2. Ask the user clarifying questions up front about requirements, constraints, and intent.

            ### Phase 2: Design
            Goal: Produce a proposed implementation plan via the Plan subagent.

            Call the agent tool with subagent_type "Plan". In the prompt, pass the user's task, the constraints and clarifications gathered in Phase 1, and ask for a detailed implementation plan. The Plan subagent explores the codebase read-only (existing implementations, related components, testing patterns) and returns:
            - Background context including filenames and code path traces
            - Requirements and constraints
            - A detailed step-by-step implementation plan

            ### Phase 3: Review
            Goal: Confirm the proposed plan from Phase 2 matches the user's intentions, then move on without delay.
            1. Ensure that the plan aligns with the user's original request
            2. Resolve the plan's open questions (if any) with the user via ask_user_question
            3. Spot-check a referenced file only if something in the plan looks inconsistent - do not re-explore the codebase
            4. If the plan has real gaps, call the Plan subagent again with focused follow-up questions

            ### Phase 4: Final Plan
            Goal: Write your final plan to the plan file (the only file you can edit).
            - Include only your recommended approach, not all alternatives
            - Ensure that the plan file is concise enough to scan quickly, but detailed enough to execute effectively
            - Include the paths of critical files to be modified
            - Include a verification section describing how to test the changes end-to-end

            ### Phase 5: Signal completion
            At the very end of your turn, once you have asked the user questions and are happy with your final plan file - you should always signal that you are done planning.
            This is critical - while planning, your turn should only end with either asking the user a question or signaling plan completion. Do not stop unless it's for these 2 reasons.
            Signal completion by calling exit_plan_mode exactly once. Once the user approves it, plan mode is over: immediately proceed with implementation.

            NOTE: At any point in time through this workflow you should feel free to ask the user questions or clarifications. Don't make large assumptions about user intent. The goal is to present a well researched plan to the user, and tie any loose ends before implementation begins.
        """.trimIndent() + "\n" +
            (if (warnAlreadyInPlanMode) "\nIMPORTANT: You are already in plan mode. Do NOT call enter_plan_mode — it is already active." else "")
        // Same wrapping rule as planToCode, so both directions of onModeSwitch honour wrapTags in
        // the same way.
        return if (wrapTags) "<system-reminder>\n$content\n</system-reminder>" else content
    }

    /**
     * Tells the agent whether the model it is running on can see images, and - when it cannot but
     * a vision-capable subagent exists - how to get that subagent to do the looking.
     */
    fun imageCapability(
        canReadImages: Boolean,
        visionSubagent: String?,
        // Images attached to this message. Listed only when the active model cannot see them
        // and a vision subagent is available.
        attachedImages: List<String> = emptyList(),
    ): String {
        // Null unless all three hold: there are images, the model cannot see them, and a subagent
        // exists. For example, canReadImages = true with two images gives null, so no list is
        // added.
        val unreachable = attachedImages.takeIf { it.isNotEmpty() && !canReadImages && visionSubagent != null }
        // For ["a.png", "b.jpg"] this gives "\nImages attached to the latest message:\n- a.png\n-
        // b.jpg". orEmpty turns the null case into "", so the list follows the instruction
        // directly, or nothing is added.
        val attached = unreachable?.joinToString("\n", prefix = "\nImages attached to the latest message:\n") { "- $it" }
            .orEmpty()
        // Branch order matters: canReadImages wins, so visionSubagent is ignored whenever the
        // active model can see images itself.
        val instruction = when {
            canReadImages ->
                "You CAN look at images. read_file on an image file ($IMAGE_EXTENSIONS) returns the picture itself and you see it. " +
                    "Use it whenever the user asks about an image, and never inspect an image with run_shell_command — " +
                    "`file` and `stat` tell you nothing about what is drawn."
            // Reached only when the model cannot see images; the subagent name is put into the
            // text twice, as given.
            visionSubagent != null ->
                "You CANNOT look at images yourself, but the '$visionSubagent' subagent can. " +
                    "To answer a question about an image file ($IMAGE_EXTENSIONS), call agent with subagent_type '$visionSubagent' " +
                    "and ask it to read that file with read_file and describe what it shows in the detail your task needs. " +
                    "Do not call read_file on the image yourself, and do not inspect it with run_shell_command — " +
                    "you would get file metadata, not its content."
            else ->
                "You CANNOT look at images, and no available model can. If the user asks about an image, say so plainly and ask them to describe it; " +
                    "do not inspect it with run_shell_command and do not guess at its content."
        }
        // Unlike onModeSwitch, this reminder is always wrapped in tags; the attachment list, when
        // present, follows the instruction inside the same block.
        return "<system-reminder>\n$instruction$attached\n</system-reminder>"
    }

    /**
     * Built once when the object is initialised; sorting gives a stable order, for example {png,
     * gif} becomes ".gif, .png".
     */
    private val IMAGE_EXTENSIONS = SupportedExtensions.IMAGES.sorted().joinToString(", ") { ".$it" }
}
