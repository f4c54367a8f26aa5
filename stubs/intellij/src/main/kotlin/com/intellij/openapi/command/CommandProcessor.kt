// Stand-in for the IntelliJ Platform: commands run directly (there is no undo stack).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class CommandProcessor {
    @Volatile var currentCommandName: String? = null
        private set

    /**
     * Only the name is kept for the command; project and groupId are ignored.
     */
    fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
        val previous = currentCommandName
        currentCommandName = name
        try {
            runnable.run()
        } finally {
            currentCommandName = previous
        }
    }

    fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, confirmationPolicy: Any?) =
        executeCommand(project, runnable, name, groupId)

    fun runUndoTransparentAction(action: Runnable) = action.run()

    companion object {
        private val instance = CommandProcessor()
        @JvmStatic fun getInstance(): CommandProcessor = instance
    }
}

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = CommandProcessor.getInstance().executeCommand(project, runnable, null, null)

    /**
     * The files are not checked for being writable first, unlike IntelliJ.
     */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile) =
        CommandProcessor.getInstance().executeCommand(project, runnable, commandName, groupId)

}
