// Stand-in for the IntelliJ Platform: completion for a one-line text field.
package com.intellij.util

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.project.DumbAware
import com.intellij.util.textCompletion.TextCompletionProvider

abstract class TextFieldCompletionProvider : TextCompletionProvider {
    /**
     * Here the prefix starts after the last space, tab or newline; the platform's default takes
     * all text before the offset.
     */
    override fun getPrefix(text: String, offset: Int): String {
        val start = text.lastIndexOfAny(charArrayOf(' ', '\n', '\t'), (offset - 1).coerceAtLeast(0)) + 1
        return text.substring(start.coerceAtMost(offset), offset)
    }

    override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) =
        addCompletionVariants(parameters.editor.document.text, parameters.offset, prefix, result)

    abstract fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet)
}

abstract class TextFieldCompletionProviderDumbAware : TextFieldCompletionProvider(), DumbAware
