/*
 * Builds a CompletionContext for an editor at a caret offset, and returns
 * CompletionContext.unknown when the editor, file or language is unsuitable. It resolves the
 * language, extracts prefix and suffix text bounded by settings.maxTokens, and then merges PSI and
 * BM25 snippets when their global flags allow. Cancellation exceptions are rethrown, and other
 * failures are logged unless they are control-flow exceptions.
 */
package com.syderix.sberai.util.extention

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.progress.ProcessCanceledException
import java.util.concurrent.CancellationException
import com.intellij.util.PlatformUtils
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.ctxmngr.NativeContextManager
import com.syderix.sberai.ctxmngr.psi.PSISnippets
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.CompletionContextExtractor
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.string.PyCharmSpecificUtils

private val logger = Logger.getInstance("com.syderix.sberai.util.extention.EditorKt.toEditorContext")

fun Editor.toEditorContext(
    offset: Int,
    settings: AppSettingsState,
    selectedLookup: String? = null
): CompletionContext {
    val currentProject = this.project
    // Any other Editor implementation gets the unknown context without further work.
    if (this !is EditorImpl) return CompletionContext.unknown
    // Any exception from here on, except cancellation, becomes CompletionContext.unknown rather than reaching the
    // caller.
    return try {
        val file = this.virtualFile ?: return CompletionContext.unknown
        val language = Language.fromVirtualFile(file) ?: return CompletionContext.unknown
        // Unknown languages are rejected, and an experimental language passes only when the
        // EXP_LANGUAGES feature is enabled, so an experimental language with the feature off
        // yields unknown.
        val usedLanguage = language
            .takeIf { it != Language.UNKNOWN }
            ?.takeIf { settings.isFeatureEnabled(Feature.EXP_LANGUAGES) || !language.isExperimental }
            ?: return CompletionContext.unknown

        val fileName = this.virtualFile.name
        val (prefix, suffix) = CompletionContextExtractor.getCompletionContextAndPostContext(
            this,
            offset,
            settings.maxTokens
        )
        // PSI snippets need both the context-manager flag and a project; otherwise the value is
        // null, which orEmpty turns into an empty list at the merge.
        val psiSnippets = when {
            AppSettingsState.isContextManagerEnabled && currentProject != null ->
                PSISnippets.getSnippetsForLLM(currentProject, this.document, offset)
            else -> null
        }
        logger.debug { "PSI-Snippets: ${psiSnippets?.joinToString()}" }
        // This is null when there is no project, and an empty list when BM25 retrieval is
        // disabled.
        val bm25Snippets = when {
            AppSettingsState.isCompletionRagBM25Enabled -> currentProject?.service<NativeContextManager>()
                ?.getSnippets(this.document, offset)

            else -> emptyList()
        }
        logger.debug { "BM25-Snippets: ${bm25Snippets?.joinToString()}" }
        // PSI snippets come first, followed by BM25 snippets, in their original order.
        val uniqueSnippets = (psiSnippets.orEmpty() + bm25Snippets.orEmpty())
        logger.debug { "uniqueSnippets: ${uniqueSnippets.joinToString()}" }

        // This is null outside PyCharm or for non-Python files, so the flag is only set where it
        // applies.
        val isDsImportPresent = PyCharmSpecificUtils.isDsImportPresent(prefix)
            .takeIf { PlatformUtils.isPyCharm() && usedLanguage == Language.PYTHON }

        CompletionContext(
            context = prefix,
            language = usedLanguage,
            fileName = fileName,
            offset = offset,
            position = this.caretModel.logicalPosition,
            postContext = suffix,
            isDsImportPresent = isDsImportPresent,
            selectedLookup = selectedLookup,
            contextSnippets = uniqueSnippets,
            repoName = currentProject?.name
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so the platform can abort the request instead of receiving an
        // unknown context.
        if (e is ProcessCanceledException || e is CancellationException) throw e
        // don't log exceptions that someone up the call stack may expect
        if (e !is ControlFlowException)
            logger.warn(e)

        CompletionContext.unknown
    }
}
