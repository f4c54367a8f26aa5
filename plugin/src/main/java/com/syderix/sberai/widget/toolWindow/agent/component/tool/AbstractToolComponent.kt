// Base of the agent's tool cards: holds the tool call and redraws the card when the call changes.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.io.File
import javax.swing.JPanel

abstract class AbstractToolComponent<T : ToolCall>(toolCall: T, protected val project: Project) : JPanel(BorderLayout()), Disposable {
    var toolCall: T = toolCall
        private set

    init {
        background = UIUtils.panelBackground
    }

    abstract fun updateComponent()

    /** A card shows calls of its own kind only. */
    fun supports(tool: ToolCall): Boolean = tool::class == toolCall::class

    fun updateIfNeeded(tool: T) {
        if (tool == toolCall) return
        toolCall = tool
        updateComponent()
    }

    /** " in dir" for a searched directory (relative to the project), nothing for the project root. */
    protected fun formatPathForDisplay(path: String?): String {
        if (path.isNullOrBlank() || path == ".") return ""
        val relative = PathUtils.toRelativeToProjectSystemIndependentPath(project, PathUtils.toAbsoluteSystemIndependentPath(project, path))
        return " " + TellaVanBundle.message("giga.code.agent.grep.description", relative.ifEmpty { path })
    }

    protected fun getFileName(filePath: String): String = File(filePath).name

    override fun dispose() {}
}
