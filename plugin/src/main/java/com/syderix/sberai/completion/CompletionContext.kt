/*
 * Holds one code-completion request: the text context, language, file, offset and caret, plus
 * optional extras such as snippets and the selected lookup item. from() builds it with
 * CompletionContextFactory and then sets the lookup. unknown is an empty placeholder. Equality and
 * hashing use only context, language, filename, offset and postContext.
 */
package com.syderix.sberai.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.syderix.sberai.ctxmngr.CompletionContextFactory
import com.syderix.sberai.ctxmngr.FileWithRagSource
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.Language
import java.util.Objects

data class CompletionContext(
    val context: String,
    val language: Language,
    val filename: String? = null,
    val offset: Int,
    val caretPosition: LogicalPosition,
    val postContext: String? = null,
    val dsImportPresent: Boolean? = null,
    val filtrationTokens: List<String>? = null,
    val snippets: List<FileWithRagSource> = listOf(),
    val projectName: String? = null,
    val selectedLookup: String? = null,
) {
    /**
     * Uses the same fields as equals, so contexts that differ only in caret, snippets or lookup
     * hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(context, language, filename, offset, postContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CompletionContext

        if (context != other.context) return false
        if (language != other.language) return false
        if (filename != other.filename) return false
        if (offset != other.offset) return false
        if (postContext != other.postContext) return false

        // Validity depends on language and context, which were already compared above.
        return this.isValid() == other.isValid()
    }


    /**
     * For example, unknown fails on both counts: language UNKNOWN and an empty context.
     */
    fun isValid(): Boolean {
        return (language != Language.UNKNOWN && context.isNotEmpty())
    }

    fun withNewContext(context: String): CompletionContext = copy(context = context)

    companion object {
        @JvmStatic
        fun from(editor: Editor, offset: Int, settings: AppSettingsState, selectedLookup: String?): CompletionContext =
            CompletionContextFactory.create(editor, offset, settings).copy(selectedLookup = selectedLookup)

        // Shared instance with an empty context at offset 0 and caret (0, 0), so isValid returns
        // false.
        val unknown = CompletionContext(
            context = "",
            language = Language.UNKNOWN,
            filename = null,
            offset = 0,
            caretPosition = LogicalPosition(0, 0)
        )
    }
}
