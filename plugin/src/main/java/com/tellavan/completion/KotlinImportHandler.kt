/*
 * Adds missing Kotlin imports for simple name expressions inside given text ranges of a Kotlin
 * file. Fixes are found in a non-blocking read action and applied on the UI thread. The work
 * expires if the file becomes invalid or its document stamp changes. For each name, findFixes
 * keeps the first fix that yields an auto-import action or else an import action, and sorts it as
 * automatic or ambiguous. applyFixes then runs all automatic actions and only the first ambiguous
 * one in one command.
 */
package com.tellavan.completion

import com.intellij.codeInsight.hint.QuestionAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.completion.lang.ImportHandler
import org.jetbrains.kotlin.idea.codeInsight.KotlinReferenceImporterFacility
import org.jetbrains.kotlin.idea.codeinsight.api.classic.quickfixes.KotlinImportQuickFixAction
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtSimpleNameExpression

class KotlinImportHandler : ImportHandler {
    override fun fixImports(
        file: PsiFile,
        editor: Editor,
        textRange: TextRange
    ) {
        fixImports(file, editor, listOf(textRange))
    }

    private fun fixImports(
        file: PsiFile,
        editor: Editor,
        textRanges: List<TextRange>
    ) {
        // Non-Kotlin files and unit test mode schedule nothing; an empty range list just yields no
        // fixes.
        if (file !is KtFile) return
        if (ApplicationManager.getApplication().isUnitTestMode) return

        val project = file.project
        val fileDocument = file.viewProvider.document
        // Compared in expireWhen so that fixes found against an older document are discarded.
        val initialStamp = fileDocument.modificationStamp
        ReadAction.nonBlocking<Pair<List<QuestionAction>, List<QuestionAction>>> {
            findFixes(textRanges, file, editor)
        }
            .finishOnUiThread(ModalityState.defaultModalityState()) { (autoImports, ambiguousImports) ->
                applyFixes(project, autoImports, ambiguousImports)
            }
            .expireWhen {
                !file.isValid || fileDocument.modificationStamp != initialStamp
            }
            .submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun findFixes(
        textRanges: List<TextRange>,
        file: KtFile,
        editor: Editor
    ): Pair<List<QuestionAction>, List<QuestionAction>> {
        val autoImports = mutableListOf<QuestionAction>()
        val ambiguousImports = mutableListOf<QuestionAction>()
        // Every simple name expression inside each range of the file tree gets its filtered list
        // of fixes.
        textRanges
            .map { range ->
                SyntaxTraverser.psiTraverser(file)
                    .onRange(range)
                    .filterIsInstance<KtSimpleNameExpression>()
                    .map { element ->
                        createImportFixes(
                            element = element,
                            file = file,
                            editor = editor
                        )
                    }
            }
            .flatten()
            .forEach { importFixes ->
                for (importFix in importFixes) {
                    // Within one name's fixes the first that gives either action wins: if the
                    // first fix offers only an import action and the second an auto-import, the
                    // name goes to the ambiguous list.
                    val autoImport = importFix.createAutoImportAction(editor, file)
                    if (autoImport != null) {
                        autoImports.add(autoImport)
                        break
                    }
                    val ambiguousImport = importFix.createImportAction(editor, file)
                    if (ambiguousImport != null) {
                        ambiguousImports.add(ambiguousImport)
                        break
                    }
                }
            }

        return autoImports to ambiguousImports
    }

    /**
     * Keeps only fixes available for the file whose element is this exact expression, so fixes
     * aimed at other elements are not counted for this name.
     */
    private fun createImportFixes(
        element: KtSimpleNameExpression,
        file: KtFile,
        editor: Editor
    ) = KotlinReferenceImporterFacility.getInstance().createImportFixesForExpression(element)
        .filter { fix: KotlinImportQuickFixAction<*> ->
            fix.isAvailable(
                file.project,
                editor,
                file
            ) && element == fix.element
        }

    private fun applyFixes(
        project: Project,
        autoImports: List<QuestionAction>,
        ambiguousImports: List<QuestionAction>
    ) {
        // One command holds all edits; every automatic import runs, then at most the first
        // ambiguous one.
        CommandProcessor.getInstance().executeCommand(project, {
            autoImports.forEach { it.execute() }
            @Suppress("DEPRECATION")
            ambiguousImports.firstOrNull()?.execute()
        }, null, null)
    }
}
