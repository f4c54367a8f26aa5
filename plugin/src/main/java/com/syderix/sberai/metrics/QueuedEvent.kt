/*
 * Turns an IDE document change into QueuedEvent records holding the edit's offset, removed and
 * inserted lengths, character source, bulk-update state and whether the document is open in an
 * editor. Most changes give one record, but an Enter typed through the IDE is split so that the
 * newline counts as keyboard input.
 */
package com.syderix.sberai.metrics

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.util.document.DocumentUtils

data class QueuedEvent(
    val offset: Int = 0,
    val oldLength: Int = 0,
    val newLength: Int = 0,
    val source: CharSource = CharSource.IDE,
    val document: Document,
    val bulkUpdate: Boolean = false,
    val inEditor: Boolean = false
) {
    companion object {

        fun from(event: DocumentEvent): List<QueuedEvent> {
            val result = mutableListOf<QueuedEvent>()
            val source = DocumentUtils.getCharSource(event)
            val e = QueuedEvent(
                offset = event.offset,
                oldLength = event.oldLength,
                newLength = event.newLength,
                source = DocumentUtils.getCharSource(event),
                document = event.document,
                bulkUpdate = event.document.isInBulkUpdate,
                inEditor = EditorFactoryMetricListener.isInEditor(event.document)
            )
            // Enter inserted by the IDE: one keyboard char, the rest (indentation) stays from the IDE
            if (source == CharSource.IDE && DocumentUtils.isEnterAction(event)) {
                result.add(e.copy(newLength = 1, source = CharSource.KEYBOARD))
                if (event.newLength > 1) {
                    // Example: an Enter with newLength 5 gives a keyboard record of length 1 and
                    // an IDE record of length 4, both at the original offset.
                    result.add(e.copy(newLength = event.newLength - 1))
                }
            } else {
                result.add(e)
            }
            return result
        }
    }
}
