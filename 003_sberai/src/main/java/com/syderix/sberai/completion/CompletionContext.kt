/*
 * Describes the editor state a completion request is built from: the text before the caret, the
 * language, the position and optional extras. Instances come from an editor through from, or are
 * derived from an existing one with withNewContext. Equality and hashing cover only part of the
 * fields.
 */
package com.syderix.sberai.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.syderix.sberai.service.context.model.FileItem
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.extention.toEditorContext
import java.util.Objects

data class CompletionContext(val context: String,
                             val language: Language,
                             val filename: String? = null,
                             val offset: Int,
                             val caretPosition: LogicalPosition,
                             val postContext: String? = null,
                             val dsImportPresent: Boolean? = null,
                             val filtrationTokens: List<String>? = null,
                             val selectedLookup: String? = null,
                             val snippets: List<FileItem> = emptyList(),
                             val projectName: String? = null) {

    companion object {
        /**
         * Sentinel with empty context and UNKNOWN language, so isValid is false for it.
         */
        val unknown = CompletionContext("", Language.UNKNOWN, null, 0, LogicalPosition(0,0))

        @JvmStatic
        fun from(editor: Editor, offset: Int, settings: AppSettingsState, selectedLookup: String?): CompletionContext {
            return  editor.toEditorContext(offset, settings, selectedLookup)
        }

    }

    /**
     * Hashes a subset of the fields that equals compares, so equal contexts always hash alike.
     */
    override fun hashCode() = Objects.hash(context, language, offset, postContext, selectedLookup)
    /**
     * Ignores snippets and projectName, so two contexts that differ only in those are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CompletionContext

        if (context != other.context) return false
        if (language != other.language) return false
        if (filename != other.filename) return false
        if (offset != other.offset) return false
        if (caretPosition != other.caretPosition) return false
        if (postContext != other.postContext) return false
        if (dsImportPresent != other.dsImportPresent) return false
        if (filtrationTokens != other.filtrationTokens) return false
        if (selectedLookup != other.selectedLookup) return false
        return this.isValid() == other.isValid()
    }

    /**
     * Requires a known language and non-empty context, so withNewContext("") yields an invalid
     * copy.
     */
    fun isValid() : Boolean = language != Language.UNKNOWN && context.isNotEmpty()
    /**
     * Copies every other field unchanged, including offset and caret position.
     */
    fun withNewContext(context: String): CompletionContext {
        return  copy(context = context)
    }
}
