/*
 * Callback interface for chat input events; every method has an empty default, so listeners
 * override only the events they need.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.editor.Editor
import java.util.EventListener
import java.util.UUID

internal interface ChatInputListener : EventListener {
    fun onEditorAdded(editor: Editor) {}
    fun onSubmit(newMessageId: UUID) {}
    fun onInputTextChange(newFragment: CharSequence) {}
}
