/*
 * Turns a completion suggestion into inline elements, colouring each lexer token with muted editor
 * attributes. It falls back to one gray-text element when the editor has no LexerEditorHighlighter
 * or when highlighting throws.
 */
package com.tellavan.completion.util

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange

fun InlineCompletionRequest.getInlineCompletionElements(
    startOffset: Int,
    suggestion: String,
): List<InlineCompletionElement> {
    val textRangeAttributes = getTextRangeAttributes(this, startOffset, suggestion)
        ?: return grayText(suggestion)

    // Ranges are document offsets that begin at startOffset. For example, with startOffset 100,
    // the range 104..107 becomes substring(4, 7) of the suggestion.
    return textRangeAttributes.map {
        val range = it.first
        val attrs = it.second
        InlineCompletionTextElement(
            suggestion.substring(
                range.startOffset - startOffset,
                range.endOffset - startOffset,
            ),
            attrs.mute(editor.colorsScheme),
        )
    }
}

private fun grayText(
    suggestion: String,
): List<InlineCompletionElement> = listOf(
    element = InlineCompletionGrayTextElement(suggestion)
)

private fun getTextRangeAttributes(
    request: InlineCompletionRequest,
    offset: Int,
    suggestion: String,
): List<Pair<TextRange, TextAttributes>>? {
    val highlighter = request.editor.highlighter as? LexerEditorHighlighter ?: return null
    // Any exception from highlighting becomes null here, which sends the caller to plain gray
    // text.
    return runCatching {
        highlighter.getAttributesFor(
            request.editor.document,
            offset,
            suggestion,
        )
    }.getOrNull()
}
