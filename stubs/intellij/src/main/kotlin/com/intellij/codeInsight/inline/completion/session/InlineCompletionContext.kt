// Stand-in for the IntelliJ Platform: the inline completion session of an editor, kept in the editor's user data.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

class InlineCompletionContext(val editor: Editor) : UserDataHolderBase() {
    companion object {
        private val KEY = Key.create<InlineCompletionContext>("inline.completion.context")

        @JvmStatic
        fun getOrNull(editor: Editor): InlineCompletionContext? = editor.getUserData(KEY)
    }
}
