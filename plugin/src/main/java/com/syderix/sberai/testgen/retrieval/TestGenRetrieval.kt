/*
 * Builds a text context for test generation from the declarations of Kotlin and Java files
 * reachable from one file through resolved references. retrieveContext asks
 * collectNearbyDeclarations to walk references file by file, using collectReferencedFiles. It then
 * renders each kept file through copyWithoutBodiesOfCallables, which needs the
 * TestGenerationSupport application service. Traversal is bounded by depth and file count, and
 * output by total size.
 */
package com.syderix.sberai.testgen.retrieval

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.syderix.sberai.service.generation.tests.TestGenerationSupport

object TestGenRetrieval {

    /**
     * Declarations are separated by one blank line.
     */
    fun retrieveContext(file: PsiFile): String {
        return collectNearbyDeclarations(file).joinToString("\n\n")
    }

    /**
     * Collects declarations of files referenced from the provided file,
     * following references up to `depth` steps.
     */
    private fun collectNearbyDeclarations(
        file: PsiFile,
        depth: Int = 2,
        limitKb: Int = 30,
        limitFiles: Int = 20
    ): List<String> {
        val visitedFilesPaths = mutableSetOf<String>()
        val nearbyFiles = mutableSetOf<PsiFile>()

        visitedFilesPaths.add(file.virtualFile.path)
        val toOpen: MutableList<Pair<PsiFile, Int>> = mutableListOf(file to 0)

        // files deeper than `depth` are skipped without being expanded
        while (toOpen.isNotEmpty()) {
            // removeLast treats toOpen as a stack, so files are explored depth-first, not level by
            // level.
            val (fileToOpen, dist) = toOpen.removeLast()
            visitedFilesPaths.add(fileToOpen.virtualFile.path)
            // With depth 2, files at distance 3 are still collected as nearby files but are not
            // expanded further.
            if (dist > depth) continue
            val referenced = collectReferencedFiles(fileToOpen)
                .asSequence()
                .mapNotNull { it.containingFile }
                .filter { it.containingFile.virtualFile != null }
                .filter { isKotlinOrJava(it.virtualFile.name) }
                .filter { it.virtualFile.path !in visitedFilesPaths }
                .toList()
            toOpen.addAll(referenced.map { it to dist + 1 })
            // The takeWhile predicate sees the set size from before addAll, so the whole list is
            // either kept or dropped; the take in the rendering loop bounds the count again.
            nearbyFiles.addAll(referenced.takeWhile { nearbyFiles.size < limitFiles })
            if (nearbyFiles.size >= limitFiles) break
        }

        // At most `limitFiles` files are used; their declarations are added
        // to the result until the total size exceeds `limitKb`.
        val result = mutableListOf<String>()
        var sumBytes = 0
        for (psiFile in nearbyFiles.take(limitFiles)) {
            val dec = copyWithoutBodiesOfCallables(psiFile)
            val nextSize = dec.toByteArray().size
            // Integer division rounds down, e.g. 30000 + 2000 bytes gives 31 > 30 and stops;
            // returning here means later, smaller files are not tried.
            if ((sumBytes + nextSize) / 1024 > limitKb) return result
            sumBytes += nextSize
            result.add(dec)
        }
        return result
    }

    /**
     * Keeps the file behind each resolved reference's navigation element only when that file
     * belongs to a project module; the walk continues past unresolved references.
     */
    private fun collectReferencedFiles(file: PsiFile): Set<PsiFile> {
        val result = mutableSetOf<PsiFile>()
        PsiTreeUtil.processElements(file, object : PsiElementProcessor<PsiElement> {
            override fun execute(element: PsiElement): Boolean {
                if (element is PsiReference) {
                    val resolved = element.resolve() ?: return true
                    val containing = resolved.navigationElement.containingFile
                    if (containing != null &&
                        !result.contains(containing) &&
                        ModuleUtil.findModuleForFile(containing) != null
                    ) {
                        result.add(containing)
                    }
                } else {
                    result.addAll(
                        element.references.mapNotNull { it.resolve()?.navigationElement?.containingFile }
                            .filterNot(result::contains).filter { ModuleUtil.findModuleForFile(it) != null }
                    )
                }
                return true
            }

        })
        return result
    }

    /**
     * Strips callable bodies on a copy, so the original PSI is not modified. Tries a visitor for
     * the file, then for its navigation file, else yields an empty string; throws if the service
     * is absent.
     */
    private fun copyWithoutBodiesOfCallables(file: PsiFile): String {
        val serviceClass = TestGenerationSupport::class
        val support = ApplicationManager.getApplication().getService(serviceClass.java)
            ?: throw RuntimeException(
                "Cannot find service ${serviceClass.java.name} (classloader=${serviceClass.java.classLoader})"
            )
        return support.getBodyStrippingVisitor(file.virtualFile)
            ?.let { visitor ->
                file.copy().also { it.accept(visitor) }.text
            } ?: support.getBodyStrippingVisitor(file.navigationElement.containingFile.virtualFile)
                ?.let { visitor ->
                    file.copy().also { it.accept(visitor) }.text
                } ?: ""
    }

    /**
     * Matches extensions case-sensitively, so ".KT" is rejected.
     */
    private fun isKotlinOrJava(name: String) = name.endsWith(".java") || name.endsWith(".kt")
}
