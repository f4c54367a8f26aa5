// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.inline.completion.logs

object InlineCompletionUsageTracker {
    object ShownEvents {
        enum class FinishType { SELECTED, TYPED, ESCAPE_PRESSED, KEY_PRESSED, INVALIDATED, MOUSE_PRESSED, CARET_CHANGED, DOCUMENT_CHANGED, EDITOR_REMOVED, FOCUS_LOST, EMPTY, ERROR, OTHER }
    }
}
