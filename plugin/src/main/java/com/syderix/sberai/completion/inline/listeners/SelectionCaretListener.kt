/*
 * Shows the inline chat toolbar once a text selection has stayed put for a short delay. Each caret
 * move stops the pending timer. A new 300 ms one-shot Swing timer starts only when the selection
 * is non-empty, the toolbar-on-selection setting is on and the INLINE_CHAT feature is enabled.
 */
package com.syderix.sberai.completion.inline.listeners

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.provider.InlineChatProvider
import javax.swing.Timer

class SelectionCaretListener(private val editor: Editor) : CaretListener {

    private var delayTimer: Timer? = null

    override fun caretPositionChanged(e: CaretEvent) {
        delayTimer?.stop()

        if (!editor.selectionModel.hasSelection() || editor.selectionModel.selectedText!!.isEmpty()) {
            return
        }

        if (!AppSettingsState.getInstance().showInlineChatToolbarOnSelection
            || !AppSettingsService.getInstance().isFeatureEnabled(Feature.INLINE_CHAT)
        ) {
            return
        }

        delayTimer = Timer(300) {
            // Checked again because the selection may have been cleared while the timer was
            // waiting.
            if (editor.selectionModel.hasSelection() && editor.selectionModel.selectedText!!.isNotEmpty()) {
                InlineChatProvider.instance.show(editor)
            }
        }.apply {
            isRepeats = false
            start()
        }
    }
}
