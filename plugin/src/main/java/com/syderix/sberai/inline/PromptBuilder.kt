/*
 * Turns an inline-chat request into a system prompt and a user prompt. build picks the edit path
 * or the insertion path. Each path splits the whole document text at the offsets, packs the pieces
 * with the user input, language value and file name into a context, and renders two templates
 * through TemplateService.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.service.template.TemplateService
import com.syderix.sberai.util.Language

object PromptBuilder {
    fun build(
        userInput: String,
        document: Document,
        startOffset: Int,
        endOffset: Int,
        language: Language,
    ): Prompts {
        // The file may be null when the document has no backing file; both paths then use an empty
        // file name.
        val file = FileDocumentManager.getInstance().getFile(document)

        // Only a non-empty range counts as an edit. Equal offsets, or an end before the start,
        // mean insertion at startOffset, and endOffset is then ignored.
        return if (endOffset > startOffset) {
            buildEditPrompt(
                userInput = userInput,
                document = document,
                file = file,
                startOffset = startOffset,
                endOffset = endOffset,
                language = language,
            )
        } else {
            buildInsertionPrompt(
                userInput = userInput,
                document = document,
                file = file,
                startOffset = startOffset,
                language = language,
            )
        }
    }

    /**
     * The values the edit templates are rendered with; prefix, selection and suffix joined give
     * back the full text.
     */
    data class EditContext(
        val userInput: String,
        val language: String,
        val fileName: String,
        val selection: String,
        val prefix: String,
        val suffix: String,
    )

    /**
     * prefix and suffix joined give back the full text, split at the caret.
     */
    data class InsertContext(
        val userInput: String,
        val language: String,
        val fileName: String,
        val prefix: String,
        val suffix: String,
    )

    private fun buildEditPrompt(
        userInput: String,
        document: Document,
        file: VirtualFile?,
        startOffset: Int,
        endOffset: Int,
        language: Language,
    ): Prompts {
        val text = document.text
        /**
         * For "abcdef" with offsets 2 and 4: prefix "ab", selection "cd", suffix "ef". substring
         * throws if an offset lies outside the text.
         */
        val context =
            EditContext(
                userInput = userInput,
                language = language.modelValue,
                fileName = file?.name ?: "",
                selection = text.substring(startOffset, endOffset),
                prefix = text.substring(0, startOffset),
                suffix = text.substring(endOffset),
            )
        val templateService = service<TemplateService>()
        /**
         * Both templates get the same context; only the template path differs.
         */
        return Prompts(
            system = templateService.process("inline-chat/edit_system.txt", context),
            user = templateService.process("inline-chat/edit_user.txt", context),
        )
    }

    private fun buildInsertionPrompt(
        userInput: String,
        document: Document,
        file: VirtualFile?,
        startOffset: Int,
        language: Language,
    ): Prompts {
        val text = document.text
        // Inserting at offset 2 in "abcdef" gives prefix "ab" and suffix "cdef".
        val context =
            InsertContext(
                userInput = userInput,
                language = language.modelValue,
                fileName = file?.name ?: "",
                prefix = text.substring(0, startOffset),
                suffix = text.substring(startOffset),
            )
        val templateService = service<TemplateService>()
        return Prompts(
            system = templateService.process("inline-chat/insert_system.txt", context),
            user = templateService.process("inline-chat/insert_user.txt", context),
        )
    }
}
