package com.tellavan.completion.hint

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement

/**
 * Trailing element of a suggestion that marks where the accept-shortcut hint is shown (after the caret
 * line [lineNumber], or below a multi-line suggestion); it adds no text to what is inserted, and the rest
 * of the element contract is that of an empty gray text.
 */
class InlineCompletionShortcutHintElement(val lineNumber: Int, val isMultiline: Boolean) :
    InlineCompletionElement by InlineCompletionGrayTextElement("") {
    override val text: String = ""
}
