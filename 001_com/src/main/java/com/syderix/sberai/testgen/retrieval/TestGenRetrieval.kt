/*
 * Builds a plain-text context for a source file by walking breadth-first through the files that
 * its references resolve into. The walk is bounded by distance and file count. Each file found is
 * then rendered with its callable bodies stripped by the TestGenerationSupport service. The
 * renderings are kept in walk order until a size budget is reached. If indexing is not ready, the
 * whole result is an empty string.
 */
package com.syderix.sberai.testgen.retrieval

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.syderix.sberai.service.generation.tests.TestGenerationSupport

object TestGenRetrieval {
    /**
     * Renderings are separated by a blank line. An IndexNotReadyException thrown anywhere in the
     * walk discards all partial work.
     */
    fun retrieveContext(file: PsiFile): String {
        return try {
            collectNearbyDeclarations(file).joinToString("\n\n")
        } catch (_: IndexNotReadyException) {
            ""
        }
    }

    /**
     * By default the walk spans two levels and keeps up to 20 files and about 30 KB of text.
     */
    private fun collectNearbyDeclarations(
        file: PsiFile,
        depth: Int = 2,
        limitKb: Int = 30,
        limitFiles: Int = 20
    ): List<String> {
        val visitedFilesPaths = mutableSetOf<String>()
        val nearbyFiles = mutableSetOf<PsiFile>()
        visitedFilesPaths += file.virtualFile.path
        // Entries are popped from the front, so the walk is first-in first-out. The start file is
        // marked visited and never becomes a result itself.
        val queue = mutableListOf<Pair<PsiFile, Int>>(file to 0)
        while (queue.isNotEmpty()) {
            val (currentFile, dist) = queue.removeAt(0)
            visitedFilesPaths += currentFile.virtualFile.path

            // The whole walk stops at the first popped entry beyond depth; since entries are
            // popped in order of depth, no shallower entries are still queued.
            if (dist > depth) {
                break
            }

            // Each kept entry has a virtual file, a name ending in .java or .kt, and a path not
            // yet popped. A file reached from two files on the same level may be queued twice, but
            // nearbyFiles is a set, so it is held only once.
            val refs = currentFile.collectReferencedFiles().asSequence()
                .mapNotNull { it.containingFile }
                .filter { it.containingFile.virtualFile != null }
                .filter { it.virtualFile.name.isKotlinOrJava() }
                .filter { !visitedFilesPaths.contains(it.virtualFile.path) }
                .toList()
            // Files referenced from a depth-2 file are queued at depth 3. They still reach
            // nearbyFiles on the next line, so results can lie up to depth + 1 levels away.
            queue += refs.map { it to dist + 1 }
            // The takeWhile list is built before the set grows, so its size test sees the same
            // count for every ref. With 18 files held and 5 new refs, all 5 are added, making 23.
            nearbyFiles += refs.takeWhile { nearbyFiles.size < limitFiles }
            if (nearbyFiles.size >= limitFiles) {
                break
            }
        }
        val result = mutableListOf<String>()
        var sumBytes = 0
        // The set keeps insertion order, so nearer files come first. take trims the 23 of the
        // example back to 20.
        for (relatedFile in nearbyFiles.take(limitFiles)) {
            val dec = relatedFile.copyWithoutBodiesOfCallables()
            val nextSize = dec.toByteArray().size
            // The division truncates. For example, 31,000 bytes gives 30 and passes, while 31,744
            // gives 31 and stops. The loop also stops at the first file that does not fit, even
            // when later files are smaller.
            if ((sumBytes + nextSize) / 1024 > limitKb) {
                break
            }
            sumBytes += nextSize
            result += dec
        }
        return result
    }

    /**
     * Visits every element and resolves every reference. The file itself can appear in the result,
     * and the visited check drops it later.
     */
    private fun PsiFile.collectReferencedFiles(): Set<PsiFile> {
        val result = mutableSetOf<PsiFile>()
        PsiTreeUtil.processElements(this, object : PsiElementProcessor<PsiElement> {
            override fun execute(element: PsiElement): Boolean {
                // Collect the files that the references of this element resolve to
                element.references.forEach { reference ->
                    reference.resolve()?.containingFile?.let { result += it }
                }
                return true
            }
        })
        return result
    }

    /**
     * Prefers the visitor for this file's own virtual file and falls back to the navigation
     * element's file. It strips a copy, so the live PSI is left untouched. It yields an empty
     * string when neither file has a visitor.
     */
    private fun PsiFile.copyWithoutBodiesOfCallables(): String {
        val testGenerationSupport = service<TestGenerationSupport>()
        return (testGenerationSupport.getBodyStrippingVisitor(virtualFile)
            ?: testGenerationSupport.getBodyStrippingVisitor(navigationElement.containingFile.virtualFile))
            ?.let {
                val copy = copy()
                copy.accept(it)
                copy.text
            } ?: ""
    }

    /**
     * The suffix test is case-sensitive.
     */
    private fun String.isKotlinOrJava(): Boolean {
        return endsWith(".java") || endsWith(".kt")
    }
}
