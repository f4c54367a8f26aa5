// Stand-in for the IntelliJ Platform: suggestions are lists of variants, each a flow of elements.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

interface InlineCompletionVariant {
    val data: UserDataHolderBase
    val elements: Flow<InlineCompletionElement>

    class Snapshot(val data: UserDataHolderBase, val elements: List<InlineCompletionElement>, val index: Int, val variantsNumber: Int = 1) {
        fun copy(elements: List<InlineCompletionElement>): Snapshot = Snapshot(data, elements, index, variantsNumber)
    }

    companion object {
        @JvmStatic
        fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement>): InlineCompletionVariant =
            object : InlineCompletionVariant {
                override val data = data
                override val elements = elements
            }
    }
}

interface InlineCompletionSuggestion {
    suspend fun getVariants(): List<InlineCompletionVariant>

    data object Empty : InlineCompletionSuggestion {
        override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
    }

    companion object
}

class InlineCompletionSuggestionBuilder {
    internal val variants = mutableListOf<InlineCompletionVariant>()

    fun variant(data: UserDataHolderBase = UserDataHolderBase(), buildElements: suspend FlowCollector<InlineCompletionElement>.(data: UserDataHolderBase) -> Unit) {
        variants.add(InlineCompletionVariant.build(data, flow { buildElements(data) }))
    }
}

operator fun InlineCompletionSuggestion.Companion.invoke(block: suspend InlineCompletionSuggestionBuilder.() -> Unit): InlineCompletionSuggestion =
    object : InlineCompletionSuggestion {
        override suspend fun getVariants(): List<InlineCompletionVariant> = InlineCompletionSuggestionBuilder().apply { block() }.variants
    }

interface InlineCompletionSuggestionUpdateManager {
    fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult

    sealed interface UpdateResult {
        class Changed(val snapshot: InlineCompletionVariant.Snapshot) : UpdateResult
        data object Same : UpdateResult
        data object Invalidated : UpdateResult
    }

    /** Accepting the next word or line keeps the rest of the variant; any other event leaves it as it is. */
    open class Default : InlineCompletionSuggestionUpdateManager {
        /**
         * Only next-word and next-line insertion are handled here. The platform's default manager
         * also reacts to typing in the document; this stub returns Same for that, so typed text
         * never trims or drops a suggestion.
         */
        override fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = when (event) {
            is InlineCompletionEvent.InsertNextLine -> onInsertNextLine(event, variant)
            is InlineCompletionEvent.InsertNextWord -> onInsertNextWord(event, variant)
            else -> UpdateResult.Same
        }

        open fun onInsertNextLine(event: InlineCompletionEvent.InsertNextLine, variant: InlineCompletionVariant.Snapshot): UpdateResult =
            insertPrefix(event.editor, variant) { text -> text.indexOf('\n').let { if (it < 0) text.length else it + 1 } }

        open fun onInsertNextWord(event: InlineCompletionEvent.InsertNextWord, variant: InlineCompletionVariant.Snapshot): UpdateResult =
            insertPrefix(event.editor, variant) { text -> Regex("^\\s*\\S+").find(text)?.value?.length ?: text.length }

        private fun insertPrefix(editor: com.intellij.openapi.editor.Editor, variant: InlineCompletionVariant.Snapshot, length: (String) -> Int): UpdateResult {
            val text = variant.elements.joinToString("") { it.text }
            if (text.isEmpty()) return UpdateResult.Invalidated
            val n = length(text)
            val offset = editor.caretModel.offset
            editor.document.insertString(offset, text.substring(0, n))
            editor.caretModel.moveToOffset(offset + n)
            val rest = text.substring(n)
            return if (rest.isEmpty()) UpdateResult.Invalidated
            else UpdateResult.Changed(variant.copy(listOf(com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement(rest))))
        }
    }
}
