// Stand-in for the IntelliJ Platform: pieces of an inline completion suggestion.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.markup.TextAttributes

interface InlineCompletionElement {
    val text: String
}

open class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement

open class InlineCompletionTextElement(override val text: String, val attributes: TextAttributes) : InlineCompletionElement
