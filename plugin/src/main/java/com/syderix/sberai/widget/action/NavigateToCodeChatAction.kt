/*
 * Switches focus between the code editor and the chat tool window. When keyboard focus is in an
 * editor, the chat window is activated. Otherwise the selected editor's file is reopened with
 * focus. Nothing happens if the application is disposed, there is no project, or no editor is
 * selected.
 */
package com.syderix.sberai.widget.action

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.IdeFocusManager
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows

class NavigateToCodeChatAction : AnAction() {
    override fun actionPerformed(event: AnActionEvent) {
        if (ApplicationManager.getApplication().isDisposed) {
            return
        }

        val project = event.project ?: return

        val edMan = FileEditorManager.getInstance(project)

        val selectedEditor = edMan.selectedEditor ?: return

        val focusOwner = IdeFocusManager.getGlobalInstance().focusOwner
        val dataContext = DataManager.getInstance().getDataContext(focusOwner)
        // The editor comes from the focus owner's data context rather than from the event, so a
        // non-null result means the keyboard is in some editor right now.
        val focusEditor = CommonDataKeys.EDITOR.getData(dataContext)

        // Если фокус не находится на редакторе - идём в редактор
        if (focusEditor != null) {
            TellaVanToolWindows.activateChatWindow(project)
        } else {
            edMan.openFile(selectedEditor.file!!, true, true)
        }
    }
}
