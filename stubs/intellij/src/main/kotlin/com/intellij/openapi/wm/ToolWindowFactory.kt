// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
    fun init(toolWindow: ToolWindow) {}
    fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindowAnchor private constructor(private val text: String) {
    override fun toString() = text

    companion object {
        @JvmField val TOP = ToolWindowAnchor("top")
        @JvmField val LEFT = ToolWindowAnchor("left")
        @JvmField val BOTTOM = ToolWindowAnchor("bottom")
        @JvmField val RIGHT = ToolWindowAnchor("right")

        /**
         * Unknown text falls back to LEFT here; IntelliJ throws IllegalArgumentException.
         */
        @JvmStatic fun fromText(text: String): ToolWindowAnchor = listOf(TOP, LEFT, BOTTOM, RIGHT).firstOrNull { it.text == text } ?: LEFT
    }
}

data class RegisterToolWindowTask(
    val id: String,
    val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
    val component: javax.swing.JComponent? = null,
    val sideTool: Boolean = false,
    val canCloseContent: Boolean = true,
    val canWorkInDumbMode: Boolean = true,
    val shouldBeAvailable: Boolean = true,
    val contentFactory: ToolWindowFactory? = null,
    val icon: javax.swing.Icon? = null,
    val stripeTitle: java.util.function.Supplier<String>? = null,
)
