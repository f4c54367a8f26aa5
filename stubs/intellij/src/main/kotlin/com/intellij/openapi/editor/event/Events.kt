// Stand-in for the IntelliJ Platform: editor events and their listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import java.awt.Rectangle
import java.util.EventListener
import java.util.EventObject

/**
 * Holds no old or new position, unlike IntelliJ's CaretEvent.
 */
class CaretEvent(val editor: Editor, val caret: Caret?) : EventObject(editor)

interface CaretListener : EventListener {
    fun caretPositionChanged(event: CaretEvent) {}
}

class EditorFactoryEvent(source: Any, val editor: Editor) : EventObject(source)

interface EditorFactoryListener : EventListener {
    fun editorCreated(event: EditorFactoryEvent) {}
    fun editorReleased(event: EditorFactoryEvent) {}
}

class SelectionEvent(val editor: Editor, val oldRange: TextRange, val newRange: TextRange) : EventObject(editor)

interface SelectionListener : EventListener {
    fun selectionChanged(e: SelectionEvent) {}
}

class VisibleAreaEvent(val editor: Editor, val oldRectangle: Rectangle?, val newRectangle: Rectangle) : EventObject(editor)

fun interface VisibleAreaListener : EventListener {
    fun visibleAreaChanged(e: VisibleAreaEvent)
}
