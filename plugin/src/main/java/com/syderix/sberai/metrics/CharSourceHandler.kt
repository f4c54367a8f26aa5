/*
 * Marks each typed character's document as keyboard-sourced, then passes the keystroke on to the
 * wrapped handler, if there is one.
 */
package com.syderix.sberai.metrics

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.StatisticsKey

class CharSourceHandler(
    private val delegate: TypedActionHandler?,
) : TypedActionHandler {

    override fun execute(editor: Editor, ch: Char, ctx: DataContext) {
        // The mark is set before delegating, so it is already in place when the delegate changes
        // the document.
        editor.document.putUserData(StatisticsKey.CHAR_SOURCE_KEY, CharSource.KEYBOARD)
        delegate?.execute(editor, ch, ctx)
    }
}
