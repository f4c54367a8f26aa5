/*
 * Collects source snippets of Java classes reachable from a file, breadth-first, until a count
 * limit runs out. The class referenced just before the caret is recorded first. Then each queued
 * element, starting with the file itself, is walked by a JavaRecursiveReferenceVisitor whose
 * callback records and queues every new class that passes the file filter. Classes are
 * deduplicated by qualified name, and the shared limit both ends the queue loop and prunes descent
 * within a walk.
 */
package com.tellavan.java.snippets

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaReference
import com.intellij.psi.PsiReference
import com.syderix.sberai.ctxmngr.psi.PsiSnippetsHandler
import com.syderix.sberai.util.extention.elapsed
import com.syderix.sberai.util.openapi.PsiUtil

import java.time.Instant

class JavaPsiSnippetsHandler : PsiSnippetsHandler {
    /**
     * Returns (file, snippet) pairs in the order they are found; non-Java files, or files rejected
     * by the filter, yield an empty list.
     */
    override fun findReferencedSnippets(psiFile: PsiFile, offset: Int, project: Project, limit: Int, useGitignore: Boolean): List<Pair<VirtualFile, String>> {
        if (!isJavaAvailable(psiFile)) {
            return emptyList()
        }

        val t0 = Instant.now()
        val fileFilter = PsiUtil.newFileFilter(project, useGitignore)
        if (!fileFilter(psiFile)) {
            return emptyList()
        }

        // Shadows the parameter so it can count down; each added snippet uses up one unit.
        var limit = limit
        val result = mutableListOf<Pair<VirtualFile, String>>()
        val visitedElementNames = mutableSetOf<String>()
        var totalVisitedElements = 0L
        val traverseQueue = ArrayDeque<PsiElement>()
        traverseQueue.add(psiFile)

        // TBD: simplify construction

        referenceBefore(psiFile, offset)
            ?.let { (it.resolve() ?: (it as? PsiJavaReference)?.advancedResolve(true)) }
            ?.let {
                when (it) {
                    is PsiClass -> Pair(it, PsiUtil.toSnippet(it))
                    else -> null
                }
            }
            ?.let { (referenceClass, classSnippet) ->
                val referenceFile = referenceClass.containingFile!!
                if (fileFilter(referenceFile)) {
                    // Classes without a qualified name, such as anonymous ones, are skipped
                    // because deduplication keys on that name.
                    val qualifiedName = referenceClass.qualifiedName ?: return@let
                    if (visitedElementNames.add(qualifiedName)) {
                        traverseQueue.add(referenceClass)
                        result.add(Pair(referenceFile.virtualFile, classSnippet))
                        limit--
                    }
                }
            }

        // Find nested referenced files starting from current open file with bfs…
        while (traverseQueue.isNotEmpty() && limit > 0) {
            val element = traverseQueue.removeFirst()

            val visitedInIteration = visitRecursively(element) {
                val elementFile = it.containingFile
                val qualifiedName = it.qualifiedName.orEmpty()
                // Checking limit here stops additions once it is used up mid-walk, since the
                // visitor may still be inside other branches of the same element.
                if (limit > 0 && elementFile != null && fileFilter(elementFile) && qualifiedName.isNotEmpty() && visitedElementNames.add(qualifiedName)) {
                    traverseQueue.addLast(it)
                    result.add(Pair(elementFile.virtualFile, PsiUtil.toSnippet(it)))
                    limit--
                }
                // Returning false stops descending into the current reference element
                limit > 0
            }

            totalVisitedElements += visitedInIteration
        }

        // Dividing milliseconds by 1000.0 keeps the fraction, so 1530 ms is logged as 1.53 sec.
        val duration = t0.elapsed().toMillis() / 1000.0;
        logger.info("${psiFile.virtualFile.path}: Found ${result.size} snippets, visited $totalVisitedElements elements in $duration sec.")

        return result
    }

    private fun visitRecursively(element: PsiElement, consumer: (PsiClass) -> Boolean): Long {
        val visitor = JavaRecursiveReferenceVisitor(consumer)
        element.accept(visitor)
        return visitor.visitedElements
    }

    /**
     * Scans backward from offset until it finds an element that is, or whose parent is, a
     * reference, giving up after offsetLimit characters. A miss jumps before the whole element: at
     * offset 50 inside whitespace spanning 45..51, the next probe is 44.
     */
    private fun referenceBefore(psiFile: PsiFile, offset: Int, offsetLimit: Int = 100): PsiReference? {
        var ref: PsiReference? = null
        var i = offset
        while (ref == null && offset - i < offsetLimit) {
            val element = psiFile.findElementAt(i)
            if (element is PsiReference) {
                ref = element
            } else {
                val parent = element?.parent
                if (parent is PsiReference) {
                    ref = parent
                } else {
                    i = element?.textRange?.startOffset?.minus(1) ?: (i - 1)
                }
            }
        }
        return ref
    }

    /**
     * A null from findLanguageByID means no Java language is registered in the IDE.
     */
    private fun isJavaAvailable(): Boolean =
        Language.findLanguageByID("JAVA") != null

    private fun isJavaAvailable(psiFile: PsiFile): Boolean =
        isJavaAvailable() && JavaPsiHelper.isJavaFile(psiFile)


    companion object {
        private val logger = Logger.getInstance(JavaPsiSnippetsHandler::class.java)
    }
}
