package com.tellavan.completion.hint

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

/**
 * Trailing element of a suggestion that marks where the accept-shortcut hint is shown (after the caret
 * line [lineNumber], or below a multi-line suggestion); it adds no text to what is inserted.
 */
class InlineCompletionShortcutHintElement(val lineNumber: Int, val isMultiline: Boolean) : InlineCompletionElement {
    override val text: String = ""
}
