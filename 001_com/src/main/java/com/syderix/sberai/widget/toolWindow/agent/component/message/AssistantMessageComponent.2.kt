package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.FinalAnswerToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ReflectToolCall
import com.syderix.sberai.agent.SubagentFinishedToolCall
import com.syderix.sberai.agent.SubagentStartedToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.extention.text
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.util.openapi.VfsUtils

internal fun Message.AssistantMessage.toolToDisplay(): ToolCall? {
    val currentTool = this.tool ?: return null
    return when {
        isHiddenAssistantTool(currentTool) -> null
        // Tools that are still preparing are not shown, except diff tools.
        currentTool.status == ToolCallStatus.PREPARING && currentTool !is DiffToolCall -> null
        else -> currentTool
    }
}

internal fun Message.AssistantMessage.textToDisplay(): String? {
    val currentTool = this.tool
    val text = when {
        // When both exist, the content comes first, then a blank line, then the final answer.
        this.content.isNotEmpty() && currentTool is FinalAnswerToolCall -> "${this.content}\n\n${currentTool.answer}"
        this.content.isNotEmpty() -> this.content
        currentTool is FinalAnswerToolCall -> currentTool.answer
        else -> null
    }

    // Whitespace-only text counts as no text, which isVisible relies on.
    return text?.takeIf { it.isNotBlank() }
}

internal fun Message.AssistantMessage.isVisible(): Boolean {
    if (hidden) {
        return false
    }

    val hasText = textToDisplay() != null
    if (hasText) {
        return true
    }

    // A message with neither text nor a tool stays visible; only a hidden tool kind without text
    // hides it.
    val currentTool = tool ?: return true
    return !isHiddenAssistantTool(currentTool)
}

/**
 * Tool call kinds that are never shown as a tool; a FinalAnswerToolCall's answer still appears
 * through textToDisplay.
 */
private fun isHiddenAssistantTool(tool: ToolCall): Boolean = tool is SubagentStartedToolCall
    || tool is SubagentFinishedToolCall
    || tool is FinalAnswerToolCall
    || tool is ReflectToolCall

fun CodeFragment.getOriginalSnippet(project: Project): CodeSnippet? {
    val absolutePath = filePath?.let { PathUtils.toAbsoluteSystemIndependentPath(project, it) }
        ?: return getActiveEditorSnippet(project)
    // A resolved path that cannot be read gives null; the active editor is used only when no
    // absolute path is obtained.
    val content = VfsUtils.readFile(absolutePath) ?: return null
    return CodeSnippet(
        path = PathUtils.toRelativeToProjectSystemIndependentPath(project, absolutePath),
        startLine = 0,
        endLine = 0,
        content = content,
        isReadOnly = true,
        language = this.language
    )
}

private fun getActiveEditorSnippet(project: Project): CodeSnippet? {
    val editor = EditorUtils.getCurrentEditor(project) ?: return null
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    return CodeSnippet(
        path = PathUtils.toRelativeToProjectSystemIndependentPath(project, file.path),
        startLine = 0,
        endLine = 0,
        content = file.text,
        isReadOnly = true,
        language = Language.fromVirtualFile(file)
            .takeIf { it != Language.UNKNOWN }
            ?.modelValue
    )
}
