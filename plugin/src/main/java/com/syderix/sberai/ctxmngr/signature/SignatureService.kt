/*
 * Builds FileItems for the class at a cursor offset, its supertypes and the dependencies resolved
 * at the cursor. Each item is a language-specific comment line followed by the element's
 * signature. The ClassSignatureProvider for the file's language drives every step: it locates the
 * class, resolves related elements, renders signatures and gives paths. Candidates are sorted by
 * context priority and deduplicated by element. Signatures are cached per element in two variants,
 * with and without private members.
 */
package com.syderix.sberai.ctxmngr.signature

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.syderix.sberai.client.completion.model.FileItem

@Service(Service.Level.PROJECT)
class SignatureService(private val project: Project) {

    data class SignatureCandidate(
        val element: PsiElement,
        val includePrivate: Boolean,
        val fallbackPath: String,
        val context: SignatureContext,
    )

    /**
     * Returns an empty sequence when no provider supports the file's language. Only the current
     * class can be rendered with private members, and only when the cursor lies inside it.
     */
    fun collectSignatures(psiFile: PsiFile, offset: Int): Sequence<FileItem> {
        val provider = findProvider(psiFile) ?: return emptySequence()
        val (currentClass, cursorInside) = findClassAt(psiFile, offset, provider)
        val basePath = project.basePath ?: ""
        val fileLanguage: Language = psiFile.language

        val className = (currentClass as? PsiNamedElement)?.name ?: "class"
        val classCandidates =
            if (currentClass != null) {
                val filePath = psiFile.virtualFile?.path ?: psiFile.name
                sequenceOf(
                    SignatureCandidate(currentClass, cursorInside, filePath, SignatureContext.CurrentClass(currentClass))
                ) + provider.resolveSupertypesWithContext(currentClass, className).map {
                    SignatureCandidate(it.element, false, "extended", it)
                }
            } else {
                emptySequence()
            }

        val candidatesWithMeta =
            classCandidates + provider.resolveCursorDependenciesWithContext(psiFile, offset).map {
                SignatureCandidate(it.element, false, "dependency", it)
            }

        /**
         * Sorting happens eagerly, before deduplication. Because sortedBy is stable, candidates
         * with equal priority keep the order: class, supertypes, dependencies.
         */
        val sortedCandidates = candidatesWithMeta.toList().sortedBy { it.context.priority() }

        return sequence {
            val visited = mutableSetOf<PsiElement>()
            sortedCandidates.forEach {
                val element = it.element
                val includePrivate = it.includePrivate
                val fallbackPath = it.fallbackPath
                val context = it.context
                // An element reached through several contexts is emitted once, under its
                // first-sorted context. An element with a null signature is still marked visited
                // and is skipped.
                if (visited.add(element)) {
                    val signature = getCachedSignature(element, provider, includePrivate) ?: return@forEach
                    val commentToken = context.toComment(fileLanguage)
                    val contentWithComment = "$commentToken\n$signature"
                    // The provider's qualified identifier comes first. Otherwise the file path is
                    // used with the base path stripped, so /p/src/A.kt with base /p becomes
                    // /src/A.kt.
                    val path =
                        provider.getQualifiedIdentifier(element)
                            ?: (element.containingFile?.virtualFile?.path ?: fallbackPath).removePrefix(basePath)
                    yield(FileItem(path, contentWithComment))
                }
            }
        }
    }

    /**
     * Separate keys keep the private and public renderings apart. Each cached value is dropped
     * when the element's containing file changes.
     */
    private fun getCachedSignature(element: PsiElement, provider: ClassSignatureProvider, includePrivate: Boolean): String? {
        val key = if (includePrivate) PRIVATE_SIGNATURE_KEY else PUBLIC_SIGNATURE_KEY
        return CachedValuesManager.getCachedValue(element, key) {
            CachedValueProvider.Result.create(provider.getSignature(element, includePrivate), element.containingFile)
        }
    }

    private fun findProvider(psiFile: PsiFile): ClassSignatureProvider? {
        return ClassSignatureProvider.forLanguage(psiFile.language)
    }

    /**
     * Walks up from the leaf at the offset and returns the innermost class-like applicable
     * ancestor, otherwise the innermost applicable one, flagged true. If there is neither, it
     * returns the file's first applicable direct child, or null, flagged false.
     */
    private fun findClassAt(psiFile: PsiFile, offset: Int, provider: ClassSignatureProvider): Pair<PsiElement?, Boolean> {
        var current: PsiElement? = psiFile.findElementAt(offset)
        var firstApplicable: PsiElement? = null
        while (current != null) {
            if (provider.isApplicable(current)) {
                if (provider.isClassLike(current)) return Pair(current, true)
                if (firstApplicable == null) firstApplicable = current
            }
            current = current.parent
        }
        val element = firstApplicable
        if (element != null) return Pair(element, true)

        // Cursor is outside any applicable element: take the first top-level one
        val fallback = psiFile.children.firstOrNull { provider.isApplicable(it) }
        return Pair(fallback, false)
    }

    companion object {
        private val PRIVATE_SIGNATURE_KEY = Key.create<CachedValue<String>>("signature.private")
        private val PUBLIC_SIGNATURE_KEY = Key.create<CachedValue<String>>("signature.public")

        fun getInstance(project: Project): SignatureService = project.service()
    }
}
