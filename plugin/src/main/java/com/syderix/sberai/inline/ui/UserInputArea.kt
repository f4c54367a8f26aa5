/*
 * A one-row, 30-column prompt field that word-wraps and is transparent, with a hook that replaces
 * its text with the previous or next history entry.
 */
package com.syderix.sberai.inline.ui

import com.intellij.util.ui.JBUI
import com.syderix.sberai.history.UserInputHistory
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory

class UserInputArea(
    val history: UserInputHistory
) : InlineChatTextArea(1, 30) {

    init {
        lineWrap = true
        wrapStyleWord = true

        isOpaque = false
        margin = JBUI.insets(6, 8, 2, 8)

        PromptHistoryUtils.set(
            this,
            object : PromptHistory {
                override fun previous() {
                    // A null result from the history clears the field instead of keeping the
                    // current text.
                    text = history.previous() ?: ""
                }

                override fun next() {
                    text = history.next() ?: ""
                }
            }
        )

        putClientProperty("AuxEditorComponent", true)
    }
}
