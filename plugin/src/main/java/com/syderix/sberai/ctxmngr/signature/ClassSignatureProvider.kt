package com.syderix.sberai.ctxmngr.signature

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Per-language provider that generates a type signature for a class/interface/enum,
 * and can resolve supertypes and type dependencies for context enrichment.
 */
interface ClassSignatureProvider {

    /** Returns true if this provider can generate a signature for the given element. */
    fun isApplicable(element: PsiElement): Boolean

    /** Returns true if the given element is class-like; defaults to [isApplicable]. */
    fun isClassLike(element: PsiElement): Boolean = isApplicable(element)

    /**
     * Returns the type signature text for the given element, or null if not applicable.
     * @param includePrivate when true, include private declarations; default false (public-only).
     */
    fun getSignature(element: PsiElement, includePrivate: Boolean = false): String?

    /**
     * Resolves supertypes (superclass + interfaces / extends + implements) for the given element.
     */
    fun resolveSupertypes(element: PsiElement): Sequence<PsiElement>

    /**
     * Same as [resolveSupertypes] but tags each result with its role relative to [parentName].
     * Default implementation tags all results as SUPERCLASS; languages with richer inheritance
     * can override to distinguish kinds.
     *
     * @param parentName the qualified name of the element being signed.
     */
    fun resolveSupertypesWithContext(element: PsiElement, parentName: String): Sequence<SignatureContext.Supertype> =
        resolveSupertypes(element).map { SignatureContext.Supertype(it, parentName, SupertypeKind.SUPERCLASS) }

    /**
     * Resolves type-dependencies in the enclosing method at [offset] —
     * parameter types, local-variable types, callee declaring classes.
     */
    fun resolveCursorDependencies(psiFile: PsiFile, offset: Int): Sequence<PsiElement>

    /**
     * Same as [resolveCursorDependencies] but tags each dep with the reason
     * it was included. Default implementation tags all results as an expression at the cursor.
     */
    fun resolveCursorDependenciesWithContext(psiFile: PsiFile, offset: Int): Sequence<SignatureContext.Dependency> =
        resolveCursorDependencies(psiFile, offset).map {
            // Passing null as the expression text makes the comment read "Type of expression.",
            // and the reason ranks at priority 1, the same as a called method or constructor call.
            // Overriding providers that give a more specific reason only move a dependency down in
            // rank if it is a parameter, local variable or member type.
            SignatureContext.Dependency(
                element = it,
                reason = DependencyReason.ExpressionAtCursor(null),
            )
        }

    /**
     * Returns a qualified identifier string for [element]
     * (e.g. `Namespace.ClassName` for C#, package+class for JVM).
     * Returns null when no qualified name is available for the declaration type.
     */
    fun getQualifiedIdentifier(element: PsiElement): String? = null

    /**
     * Returns the enclosing method PSI at [offset], or null if not inside a
     * method for this language.
     */
    fun getContainingMethod(psiFile: PsiFile, offset: Int): PsiElement? = null

    /**
     * Returns a stable scope key for [method] (e.g. `ns.Class#method`), or null
     * when none applies.
     */
    fun getScopeIdForMethod(method: PsiElement): String? = null

    /**
     * Warm up local reference graph for [method].
     * No-op for providers that don't need it.
     */
    fun warmUpLocalRefs(method: PsiElement) {}

    /**
     * The extension point is held once here so every caller looks providers up through the same
     * registry.
     */
    companion object {
        /**
         * Providers are registered per language under this extension point id, so the id string
         * must match the plugin descriptor entry exactly.
         */
        val EP: LanguageExtension<ClassSignatureProvider> =
            LanguageExtension("com.syderix.sberai.classSignatureProvider")

        /**
         * Returns null when no provider is registered for the language, so callers must handle
         * files in unsupported languages.
         */
        fun forLanguage(language: Language): ClassSignatureProvider? = EP.forLanguage(language)
    }
}
