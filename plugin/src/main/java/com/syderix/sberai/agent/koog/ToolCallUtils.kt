/*
 * Turns the plugin's own ToolCall variants into Koog MessagePart.Tool.Call values, whose arguments
 * are a single JSON object. For each variant, toMessageToolCall chooses a tool name and fills the
 * argument object from the variant's fields. It then passes the id, the name and the builder
 * lambda to the private call helper, which builds the JSON and wraps all three. Most names are
 * fixed strings, but an MCP call keeps its own toolName. Several variants end up with an empty
 * argument object.
 */
package com.syderix.sberai.agent.koog

import ai.koog.prompt.message.MessagePart
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.EditFileToolCall
import com.syderix.sberai.agent.EnterPlanModeToolCall
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.ExitPlanModeToolCall
import com.syderix.sberai.agent.FinalAnswerToolCall
import com.syderix.sberai.agent.GlobToolCall
import com.syderix.sberai.agent.ListFilesToolCall
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.MultiEditFileToolCall
import com.syderix.sberai.agent.QuestionToolCall
import com.syderix.sberai.agent.ReadFileToolCall
import com.syderix.sberai.agent.ReflectToolCall
import com.syderix.sberai.agent.SearchFilesToolCall
import com.syderix.sberai.agent.SemanticSearchToolCall
import com.syderix.sberai.agent.SkillToolCall
import com.syderix.sberai.agent.SubagentFinishedToolCall
import com.syderix.sberai.agent.SubagentStartedToolCall
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.UpdatePlanToolCall
import com.syderix.sberai.agent.WriteFileToolCall
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Each branch passes this.id through unchanged, so the produced message part carries the same
 * identifier as the ToolCall it came from.
 */
fun ToolCall.toMessageToolCall() = when (this) {
    is MultiEditFileToolCall -> call(this.id, "edit") {
        // Inside the builder lambda, plain this is the JsonObjectBuilder, so the labeled
        // this@toMessageToolCall is needed to reach the ToolCall's own fields.
        put("file_path", this@toMessageToolCall.filePath)
        // Each edit becomes one object in the "edits" array, in list order. An empty edits list
        // still writes the key, with an empty array.
        putJsonArray("edits") {
            this@toMessageToolCall.edits.forEach { edit ->
                add(
                    buildJsonObject {
                        put("old_string", edit.oldString)
                        put("new_string", edit.newString)
                        put("replace_all", edit.replaceAll)
                    }
                )
            }
        }
    }

    is EditFileToolCall -> call(this.id, "edit") {
        put("file_path", this@toMessageToolCall.filePath)
        put("old_string", this@toMessageToolCall.oldString)
        put("new_string", this@toMessageToolCall.newString)
        put("replace_all", this@toMessageToolCall.replaceAll)
    }

    is WriteFileToolCall -> call(this.id, "write_file") {
        put("file_path", this@toMessageToolCall.filePath)
        put("content", this@toMessageToolCall.content)
    }

    is EnterPlanModeToolCall -> call(this.id, "enter_plan_mode") { }

    is ExecuteCommandToolCall -> call(this.id, "run_shell_command") {
        put("command", this@toMessageToolCall.command)
        put("timeout", this@toMessageToolCall.timeout)
    }

    is ExitPlanModeToolCall -> call(this.id, "exit_plan_mode") { }

    is GlobToolCall -> call(this.id, "glob") {
        put("pattern", this@toMessageToolCall.pattern)
        put("path", this@toMessageToolCall.path)
    }

    is ListFilesToolCall -> call(this.id, "list_directory") {
        put("path", this@toMessageToolCall.path)
        // When ignore is null, the safe call skips the loop, so "ignore" is still written, as an
        // empty array rather than being left out.
        putJsonArray("ignore") {
            this@toMessageToolCall.ignore?.forEach { add(it) }
        }
    }

    is McpToolCall -> call(this.id, this.toolName) {
        put("server_name", this@toMessageToolCall.serverName)
        put("tool_name", this@toMessageToolCall.toolName)
        put("arguments", this@toMessageToolCall.arguments)
        put("is_built_in", this@toMessageToolCall.isBuiltIn)
    }

    is QuestionToolCall -> call(this.id, "ask_user_question") {
        putJsonArray("questions") {
            this@toMessageToolCall.questions.forEach { q ->
                add(
                    buildJsonObject {
                        put("question", q.question)
                        // A null header is written as an empty string, so every question object
                        // has a string "header" key.
                        put("header", q.header ?: "")
                        putJsonArray("options") {
                            q.options.forEach { o ->
                                add(
                                    buildJsonObject {
                                        put("label", o.label)
                                        put("description", o.description)
                                    }
                                )
                            }
                        }
                        // This key is camelCase, unlike the snake_case keys used elsewhere, and
                        // its value comes from the field named multiple.
                        put("multiSelect", q.multiple)
                    }
                )
            }
        }
    }

    is TodoWriteToolCall -> call(this.id, "todo_write") {
        putJsonArray("todos") {
            this@toMessageToolCall.todos.forEach { todoItem ->
                add(
                    buildJsonObject {
                        put("content", todoItem.content)
                        // The status enum is written as a lowercase string through the mapping at
                        // the end of the file, for example IN_PROGRESS becomes "in_progress".
                        put("status", todoItem.status.getToJsonPropertyValue())
                        put("id", todoItem.id)
                    }
                )
            }
        }
    }

    is ReadFileToolCall -> call(this.id, "read_file") {
        put("file_path", this@toMessageToolCall.filePath)
        put("offset", this@toMessageToolCall.offset)
        put("limit", this@toMessageToolCall.limit)
    }

    is SearchFilesToolCall -> call(this.id, "grep_search") {
        put("path", this@toMessageToolCall.path)
        put("pattern", this@toMessageToolCall.pattern)
        put("glob", this@toMessageToolCall.glob)
        put("case_insensitive", this@toMessageToolCall.caseInsensitive)
        put("multiline", this@toMessageToolCall.multiline)
        put("limit", this@toMessageToolCall.limit)
    }

    is SemanticSearchToolCall -> call(this.id, "semantic_search") {
        put("query", this@toMessageToolCall.query)
        put("k", this@toMessageToolCall.k)
        put("similarity_threshold", this@toMessageToolCall.similarityThreshold)
    }

    is SkillToolCall -> call(this.id, "skill") {
        put("name", this@toMessageToolCall.name)
        put("is_built_in", this@toMessageToolCall.isBuiltIn)
    }

    is UpdatePlanToolCall -> call(this.id, "system_update_plan") {
        put("arguments", this@toMessageToolCall.arguments)
    }

    is DiffToolCall, is FinalAnswerToolCall, is ReflectToolCall,
    is SubagentFinishedToolCall, is SubagentStartedToolCall -> call(this.id, "unknown") { }
}

/**
 * buildJsonObject runs contentBuilder once on a fresh builder, and the finished object becomes the
 * arguments of the Koog tool call.
 */
private fun call(id: String, name: String, contentBuilder: JsonObjectBuilder.() -> Unit): MessagePart.Tool.Call =
    MessagePart.Tool.Call(
        id,
        name,
        buildJsonObject(contentBuilder)
    )

private fun TodoWriteToolCall.TodoStatus.getToJsonPropertyValue(): String =
    when(this) {
        TodoWriteToolCall.TodoStatus.PENDING -> "pending"
        TodoWriteToolCall.TodoStatus.IN_PROGRESS -> "in_progress"
        TodoWriteToolCall.TodoStatus.COMPLETED -> "completed"
    }
