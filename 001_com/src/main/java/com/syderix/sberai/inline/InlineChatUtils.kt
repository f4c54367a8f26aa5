package com.syderix.sberai.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.syderix.sberai.util.openapi.EditorUtils

object InlineChatUtils {

    val DISABLE_INLINE_CHAT: Key<Boolean> = Key.create("tellavan.DISABLE_INLINE_CHAT")

    /**
     * Terminal editors never get inline chat. Otherwise only an explicit true flag disables it, so
     * an unset flag means enabled.
     */
    fun isEnabled(editor: Editor): Boolean =
        !EditorUtils.isTerminal(editor) && DISABLE_INLINE_CHAT.get(editor) != true

    fun disable(editor: Editor) {
        DISABLE_INLINE_CHAT[editor] = true
    }
}
