// Stand-in for the IntelliJ Platform: actions that run a handler on the editor of the data context.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
    open fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
        isEnabledForCaret(editor, caret ?: editor.caretModel.currentCaret, dataContext ?: DataContext.EMPTY_CONTEXT)
    protected open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean = true
    fun execute(editor: Editor, contextCaret: Caret?, dataContext: DataContext?) = doExecute(editor, contextCaret, dataContext ?: DataContext.EMPTY_CONTEXT)
    protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {}
}

abstract class EditorWriteActionHandler : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        // Starts the write action without first checking that the editor may be modified, unlike
        // IntelliJ.
        ApplicationManager.getApplication().runWriteAction(Runnable { executeWriteAction(editor, caret, dataContext) })
    }
    open fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext) {}
}

fun interface TypedActionHandler {
    fun execute(editor: Editor, charTyped: Char, dataContext: DataContext)
}

abstract class EditorAction(private var defaultHandler: EditorActionHandler) : AnAction() {
    val handler: EditorActionHandler get() = defaultHandler

    fun setupHandler(newHandler: EditorActionHandler): EditorActionHandler = defaultHandler.also { defaultHandler = newHandler }

    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // Runs the handler directly, not inside a command as IntelliJ does.
        defaultHandler.execute(editor, null, e.dataContext)
    }

    override fun update(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR)
        e.presentation.isEnabled = editor != null && defaultHandler.isEnabled(editor, null, e.dataContext)
    }
}
