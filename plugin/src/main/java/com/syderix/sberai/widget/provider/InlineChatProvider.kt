// Opens the inline chat panel over the editor's selection (or at the caret line).
package com.syderix.sberai.widget.provider

import com.intellij.openapi.editor.Editor
import com.syderix.sberai.inline.openInlineChat

class InlineChatProvider {
    fun show(editor: Editor) {
        openInlineChat(editor.project, editor)
    }

    companion object {
        val instance = InlineChatProvider()
    }
}
