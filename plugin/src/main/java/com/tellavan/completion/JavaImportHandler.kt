/*
 * Adds missing Java imports for references inside changed text ranges of a Java file without
 * blocking the UI thread. The private fixImports records the document stamp and runs findFixes in
 * a non-blocking read action. It then hands the resulting ImportClassFix list to applyFixes on the
 * UI thread. findFixes narrows each range to target PSI elements, widens the range back to its
 * enclosing statement and keeps the available fixes for every Java code reference found.
 * applyImports runs every single-candidate fix and at most one ambiguous fix inside one command.
 */
package com.tellavan.completion

import com.intellij.codeInsight.daemon.impl.quickfix.ImportClassFix
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiBlockStatement
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiVariable
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.completion.lang.ImportHandler

class JavaImportHandler : ImportHandler {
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
        // Non-Java files and an empty range list do nothing; the empty check also keeps
        // rangesPointers.first() in applyFixes from failing.
        if (file !is PsiJavaFile || textRanges.isEmpty()) {
            return
        }
        // In unit test mode no background work or import is scheduled.
        if (ApplicationManager.getApplication().isUnitTestMode) return

        val project = file.project
        val fileDocument = file.viewProvider.document
        // The stamp is compared in expireWhen, so fixes computed from offsets of an older document
        // version are dropped instead of applied.
        val initialStamp = fileDocument.modificationStamp
        // Smart range pointers follow the file across PSI changes; applyFixes uses only the first
        // one, to reach the containing file.
        val rangesPointers = textRanges.map {
            SmartPointerManager.getInstance(project).createSmartPsiFileRangePointer(file, it)
        }
        ReadAction.nonBlocking {
            findFixes(file, textRanges, project, editor)
        }
            .finishOnUiThread(ModalityState.defaultModalityState()) { importFixes ->
                applyFixes(project, editor, importFixes, rangesPointers)
            }
            .expireWhen {
                !file.isValid || fileDocument.modificationStamp != initialStamp
            }
            .submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun applyFixes(
        project: Project,
        editor: Editor,
        importFixes: List<ImportClassFix>,
        rangesPointers: List<SmartPsiFileRange>
    ) {
        val file = rangesPointers.first().containingFile ?: return
        // Running all fixes in one command groups the import edits together for undo.
        CommandProcessor.getInstance().executeCommand(project, {
            applyImports(project, file, editor, importFixes)
        }, null, null)
    }

    private fun applyImports(
        project: Project,
        file: PsiFile,
        editor: Editor,
        importFixes: List<ImportClassFix>
    ) {
        // A fix counts as automatic only when exactly one class is offered; several candidates
        // make it ambiguous.
        val (autoImports, ambiguousImports) = importFixes.partition {
            val classesToImport = it.getClassesToImport(true)
            classesToImport.size == 1
        }

        autoImports.forEach {
            it.invoke(project, editor, file)
        }
        // Only the first ambiguous fix is invoked, so at most one reference with several
        // candidates is handled per call.
        ambiguousImports.firstOrNull()?.invoke(project, editor, file)
    }

    private fun findFixes(
        file: PsiFile,
        textRanges: List<TextRange>,
        project: Project,
        editor: Editor
    ) = textRanges
        .map { textRange ->
            findImportClassFix(file, textRange, project, editor)
        }
        .flatten()

    private fun findImportClassFix(
        file: PsiFile,
        textRange: TextRange,
        project: Project,
        editor: Editor
    ) = findTargetElements(file, textRange)
        .flatMap {
            // Each target element is traversed only inside the widened range, and every Java code
            // reference there becomes an ImportClassFix, kept only if available.
            SyntaxTraverser.psiTraverser(it)
                .onRange(createExtendedTextRange(textRange, file))
                .filterIsInstance<PsiJavaCodeReferenceElement>()
                .map { reference ->
                    ImportClassFix(reference)
                }
        }
        .filter { it.isAvailable(project, editor, file) }

    /**
     * Moves the range start back to the start of its enclosing statement, so names earlier in a
     * partly changed statement are checked too; e.g. a range 50..80 inside a statement starting at
     * 40 becomes 40..80, and with no leaf or statement the range is unchanged.
     */
    private fun createExtendedTextRange(range: TextRange, file: PsiFile): TextRange {
        val element = file.findElementAt(range.startOffset) ?: return range
        val parentOfType = PsiTreeUtil.getParentOfType(element, false, PsiStatement::class.java)
            ?: return range

        return TextRange(parentOfType.textRange.startOffset, range.endOffset)
    }

    private fun findTargetElements(psiFile: PsiFile, currentChangedRange: TextRange): List<PsiElement> {
        // Leading whitespace is skipped so the start boundary is the first code leaf after it.
        var startBoundaryElement = psiFile.findElementAt(currentChangedRange.startOffset) ?: return emptyList()
        if (startBoundaryElement is PsiWhiteSpace) {
            val firstLeaf = PsiTreeUtil.nextCodeLeaf(startBoundaryElement) ?: return emptyList()
            startBoundaryElement = PsiTreeUtil.getDeepestFirst(firstLeaf)
        }

        // endOffset - 1 addresses the last character of the range; ranges ending at offset 0 or 1
        // yield no targets.
        if (currentChangedRange.endOffset - 1 <= 0) return emptyList()
        var endBoundaryElement = psiFile.findElementAt(currentChangedRange.endOffset - 1) ?: return emptyList()
        if (endBoundaryElement is PsiWhiteSpace) {
            val firstLeaf = PsiTreeUtil.prevCodeLeaf(endBoundaryElement) ?: return emptyList()
            endBoundaryElement = PsiTreeUtil.getDeepestLast(firstLeaf)
        }
        // When both boundaries are the same leaf its parent is taken, so the common parent is not
        // the leaf itself.
        val commonParent = if (startBoundaryElement == endBoundaryElement) {
            startBoundaryElement.parent ?: return emptyList()
        } else {
            PsiTreeUtil.findCommonParent(startBoundaryElement, endBoundaryElement) ?: return emptyList()
        }

        @Suppress("RemoveRedundantQualifierName")
        val statements = when (commonParent) {
            is PsiCodeBlock -> commonParent.statements
            is PsiBlockStatement -> commonParent.codeBlock.statements
            else -> null
        }
        // For a block parent, the whole block is returned if it has no statements or if the range
        // runs from inside its first statement to inside its last.
        if (statements != null) {
            if (statements.isEmpty()) return listOf(commonParent)
            if (PsiTreeUtil.isAncestor(statements.first(), startBoundaryElement, false) &&
                PsiTreeUtil.isAncestor(statements.last(), endBoundaryElement, false)
            ) {
                return listOf(commonParent)
            }
        }

        val startStatement = PsiTreeUtil.getParentOfType(startBoundaryElement, PsiStatement::class.java, false)
        val endStatement = PsiTreeUtil.getParentOfType(endBoundaryElement, PsiStatement::class.java, false)
        // If the start statement sits directly in the common parent, siblings are collected up to
        // the one containing the end statement; e.g. a range from s2 to s4 in a block of s1..s5
        // yields s2 through s4 plus the whitespace between them.
        if (startStatement != null && endStatement != null && startStatement.parent == commonParent) {
            val result = mutableListOf<PsiElement>()
            var element: PsiElement = startStatement
            while (true) {
                result.add(element)
                if (PsiTreeUtil.isAncestor(element, endStatement, false)) break
                element = element.nextSibling ?: break
            }
            return result
        }

        // Fall back to the nearest enclosing variable, statement, code block or member
        val parentOfType = PsiTreeUtil.getParentOfType(
            commonParent,
            false,
            PsiVariable::class.java,
            PsiStatement::class.java,
            PsiCodeBlock::class.java,
            PsiMember::class.java
        ) ?: commonParent

        return listOf(parentOfType)
    }
}
