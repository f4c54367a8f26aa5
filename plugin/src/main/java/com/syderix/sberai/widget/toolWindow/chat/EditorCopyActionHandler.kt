package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.syderix.sberai.service.statistics.CharSourceTracker
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

/**
 * Copy handler that marks text copied from a chat editor in [CharSourceTracker]
 * before passing the action on to [delegate].
 */
class EditorCopyActionHandler(private val delegate: EditorActionHandler?) : EditorActionHandler() {

    /**
     * Text is marked before delegating, and only for chat editors. A null delegate means nothing
     * else happens.
     */
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        if (ChatUtils.isChatEditor(editor) ) {
            // Collects text from all carets. Nothing is marked when there is no selection.
            editor.selectionModel.getSelectedText(true)?.let { service<CharSourceTracker>().mark(it) }
        }
        delegate?.execute(editor, caret, dataContext)
    }
}
