/*
 * Switches between the code editor and the chat tool window. It checks whether the component that
 * currently holds keyboard focus provides an editor: if it does, the chat window is activated,
 * otherwise the file of the project's selected editor is reopened with focus. It does nothing if
 * the application is disposed, there is no project, or no editor is selected.
 */
package com.syderix.sberai.widget.action

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows

class NavigateToCodeChatAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        if (ApplicationManager.getApplication().isDisposed) return
        val project = e.project ?: return
        val edMan = FileEditorManager.getInstance(project)
        val selectedEditor = edMan.selectedEditor ?: return

        // The editor is taken from the focused component's data context, not from the event, so
        // the branch depends on where keyboard focus actually sits.
        val currentFocus = IdeFocusManager.getGlobalInstance().focusOwner
        val dataContext = DataManager.getInstance().getDataContext(currentFocus)
        val codeEditor = CommonDataKeys.EDITOR.getData(dataContext)

        // if we are in code editor then we gonna navigate to chat
        // else we gonna navigate to code editor
        if (codeEditor != null) {
            TellaVanToolWindows.activateChatWindow(project)
        } else {
            val file: VirtualFile = selectedEditor.file!!
            // The two true arguments ask for focus to move into the editor and for already open
            // editor windows to be searched first.
            edMan.openFile(file, true, true)!!
        }
    }
}
