package com.syderix.sberai.agent.prompt

import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.agent.ContextFileType
import com.syderix.sberai.agent.QuestionInfo
import com.syderix.sberai.agent.QuestionResult
import com.syderix.sberai.agent.formatAnswerText
import com.syderix.sberai.skills.service.ResolvedSkillCommand
import com.syderix.sberai.util.ResolvedPath
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Prompt templates for serializing tool execution results
 * that are sent back to the AI model in the conversation history.
 */
object ResponsePrompts {

    // ---- Generic control messages ----

    const val TOOL_DENIED = """The user denied this tool call. It was NOT executed. Do NOT retry it with the same or similar arguments. Stop and wait for instructions from the user, or follow their feedback if provided."""

    /**
     * Tool-call denied *with* free-text feedback from the user,
     * appended after the base [TOOL_DENIED] directive.
     */
    fun toolDeniedWithFeedback(feedback: String): String = """$TOOL_DENIED

The user provided the following feedback:
<feedback>
$feedback
</feedback>"""

    // ---- Tool-specific result formatters ----

    /** Formatter for a tool call and its result. */
    fun toolCallResult(toolName: String, toolInput: String, result: String): String = """[$toolName for '$toolInput'] Result:
$result
"""

    /** Wraps a tool execution failure message. */
    fun toolError(error: String): String = """The tool execution failed with the following error:
<error>
$error
</error>"""

    /** Formatter for edit failure when old_string is not found in the target file. */
    fun diffSearchNotFoundError(path: String, searchString: String): String = toolError("""old_string not found in $path.

Failed to find:
<old_string>
$searchString
</old_string>

Tips:
• Ensure exact match including whitespace and indentation
• Try smaller, more precise old_string blocks
• Use read_file tool to verify current file content
• After 3 failed attempts, consider using write_file tool as fallback""")

    /** Formatter for edit failure when old_string appears more than once. */
    fun nonUniqueSearchError(path: String, searchString: String, occurrences: Int): String = toolError("""old_string is not unique in $path.

Found $occurrences occurrences of:
<old_string>
$searchString
</old_string>

For single replacement, old_string must be unique.

Tips:
• Add more context to make old_string unique
• Use 'replace_all: true' to replace all occurrences
• Use read_file tool to verify the file content""")

    // ---- File tool formatters ----

    /** Tool result: new file created. */
    fun fileWrite(path: String, newProblemsMessage: String? = null): String {
        val suffix = newProblemsMessage?.let { "\n$it" } ?: ""
        return "File created: $path$suffix"
    }

    /** Tool result: existing file updated. */
    fun fileEdit(path: String, newProblemsMessage: String? = null): String {
        val suffix = newProblemsMessage?.let { "\n$it" } ?: ""
        return "File updated: $path$suffix"
    }

    // ---- Structured JSON encoding ----

    val Json: Json by lazy {
        // encodeDefaults makes default values appear in the output, so didHitLimit and
        // warningMessage are always present, even when false or null. The other two flags affect
        // only decoding.
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }
    }

    /** Structured result for file listing tools. */
    @Serializable
    data class FilesList(
        val files: List<ResolvedPath> = emptyList(),
        val didHitLimit: Boolean = false,
        val warningMessage: String? = null,
    )

    /**
     * Formats a list of files as a JSON-serialized string.
     *
     * Generates a warning message when:
     * - [files] is empty (no files found)
     * - [didHitLimit] is true (truncated results)
     */
    fun formatFilesList(files: List<ResolvedPath>, didHitLimit: Boolean): String {
        /**
         * The empty check runs first, so an empty list with didHitLimit true still reports "No
         * files found."
         */
        val warningMessage = when {
            files.isEmpty() -> "No files found."
            didHitLimit -> "File list truncated. Use list_directory on specific subdirectories if you need to explore further."
            else -> null
        }
        val filesList = FilesList(
            files = files,
            didHitLimit = didHitLimit,
            warningMessage = warningMessage,
        )
        /**
         * The explicit `this.` picks the configured instance above rather than the library's
         * default Json.
         */
        return this.Json.encodeToString(FilesList.serializer(), filesList)
    }

    // ---- Unified user-message formatter ----

    private val mentionRegex = Regex("""(?<!\w)@([^\s\[\](){}<>,"'`]+)""")

    /**
     * Formats user text and attached context files into a single prompt string,
     * preserving the exact position of every `@mention` in the text.
     *
     * The AI resolves each `@mention` to a specific context file via the
     * Markdown link `[name](real/path)`.
     */
    fun formatMessageWithFiles(
        text: String,
        files: List<ContextFileState>,
    ): String {
        // Images are left out of the text prompt.
        val textFiles = files.filterNot { it.isImage() }
        // When only images are attached, the prompt has no "Context provided" section.
        if (textFiles.isEmpty()) {
            return "<user_query>\n$text\n</user_query>"
        }

        // Build reverse lookup: file name -> real path
        val nameToPath = textFiles.map { it.path }.associateBy { File(it).name }

        // Replace @name occurrences in the text with Markdown links [name](real/path)
        val textWithMentions = mentionRegex.replace(text) { m ->
            val fileName = File(m.groupValues[1]).name
            nameToPath[fileName]?.let { realPath ->
                "[$fileName]($realPath)"
            } ?: m.value // leave unmatched @mentions as plain text
        }

        // Every text file is appended, whether or not the text mentions it.
        val fileContents = textFiles.joinToString("\n\n") { format(it) }
        return "<user_query>\n$textWithMentions\n</user_query>\n\nContext provided:\n\n$fileContents"
    }

    /** Per-file wrapper tag distinguished by [ContextFileType]. */
    private fun format(file: ContextFileState): String = buildString {
        // The `when` is exhaustive, so a new ContextFileType will not compile until it gets a tag
        // here. Each branch writes the opening tag and returns the name used later to close it.
        // IMAGE is listed only for exhaustiveness, since images are filtered out before this is
        // called.
        val tag = when (file.type) {
            ContextFileType.WEB_PAGE -> "web_page".also {
                append("<web_page url=\"${file.path}\"")
            }
            ContextFileType.OPENED_TAB -> "opened_tab".also {
                // Line attributes are written only when both bounds are set.
                val lines = if (file.startLine != null && file.endLine != null) {
                    " start_line=\"${file.startLine}\" end_line=\"${file.endLine}\""
                } else ""
                append("<opened_tab path=\"${file.path}\"$lines")
            }
            ContextFileType.FILE, ContextFileType.IMAGE -> "attached_file".also {
                append("<attached_file path=\"${file.path}\"")
            }
        }
        // Blank content gives a self-closing tag, e.g. `<attached_file path="a.kt"/>`.
        if (file.content.isNotBlank()) {
            append(">\n${file.content}\n</$tag>")
        } else {
            append("/>")
        }
    }

    /**
     * Formats a resolved skill command as the content of a `<skill>` tag,
     * optionally followed by a system reminder that the skill is already loaded.
     */
    fun formatSkill(skill: ResolvedSkillCommand, addSystemReminder: Boolean = false): String = buildString {
        appendLine("<skill>")
        appendLine("<name>${skill.skillName}</name>")
        appendLine(skill.content.trim())
        // The base_dir and file list are written only when the skill has files.
        if (skill.files.isNotEmpty()) {
            appendLine()
            appendLine("<base_dir>${skill.baseDir}</base_dir>")
            appendLine("<skill_files>")
            skill.files.forEach { appendLine("<file>$it</file>") }
            appendLine("</skill_files>")
        }
        append("</skill>")
        if (addSystemReminder) {
            // The leading space makes the reminder read "The skill 'name' above".
            val skillRef = " '${skill.skillName}'"
            // The two line breaks leave one blank line between `</skill>` and the reminder.
            appendLine()
            appendLine()
            append(
                """
                |<system-reminder>
                |The skill$skillRef above is already loaded in this conversation. Follow its instructions directly and do not call the skill tool again for the same skill.
                |</system-reminder>
                """.trimMargin()
            )
        }
    }

    /** Result message echoing the user's answers back to the model. */
    fun questionAnswerResult(
        questions: List<QuestionInfo>,
        result: QuestionResult,
    ): String {
        // Answers are paired with questions by index. A question with no answer at that index
        // passes null to formatAnswerText.
        val answered = questions.mapIndexed { i, q ->
            "\"${q.question}\"=\"${formatAnswerText(result.answers.getOrNull(i))}\""
        }.joinToString(", ")
        return "User has answered your questions: $answered. You can now continue with the user's answers in mind."
    }

    /**
     * Wraps [output] of an executed command for tool result-for-model.
     */
    fun commandResult(output: String): String = """Command executed.
Output:
$output
"""

    /** Tool result: image file read successfully. */
    fun readImageResult(filePath: String): String {
        return "Read image $filePath (attached below)."
    }

    /** Tool result: text file read successfully. Echoes offset/limit window for visibility. */
    fun readFileResult(
        filePath: String,
        content: String,
        offset: Int? = null,
        limit: Int? = null,
    ): String {
        // With neither offset nor limit, the content is returned with no header line.
        if (offset == null && limit == null) return content
        val start = (offset ?: 0) + 1
        // Offset is zero-based and shown one-based, so offset 10 with limit 20 reads as "lines
        // 11-30". The end number is printed only when both values are given; otherwise it reads
        // "end".
        val endLine = if (limit != null && offset != null) "${offset + limit}" else "end"
        return "Read $filePath (lines $start-$endLine):\n$content"
    }

    /**
     * Result message for a mode switch, followed by the mode-switch
     * reminder when there is one.
     */
    fun modeSwitchResult(
        toPlan: Boolean,
        planFilePath: String,
        planFileExists: Boolean,
    ): String {
        val prefix = if (toPlan) "User confirmed switching to plan mode."
        else "User approved switching to code mode."
        // The switch always goes between the two modes, so fromPlanMode is the inverse of toPlan.
        val reminder = SystemReminders.onModeSwitch(
            fromPlan = !toPlan,
            toPlan = toPlan,
            planFilePath = planFilePath,
            planFileExists = planFileExists,
        )
        // A null reminder leaves only the prefix.
        return if (reminder != null) "$prefix\n\n$reminder" else prefix
    }
}
