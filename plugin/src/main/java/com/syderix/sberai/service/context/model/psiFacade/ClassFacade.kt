/*
 * Wraps a PSI class element as a compact outline: the header text before its body, plus field and
 * method signatures with initializers and bodies left out. fromPsiElement builds the header string
 * once and stores it beside the root element. Fields, methods, name and parent class are
 * recomputed by rescanning the tree on every call. Field and method lists are filtered through
 * each member's containingClass, so members nested inside inner classes are not listed.
 * getParentClass resolves the extends reference and wraps the target with the same factory.
 */
package com.syderix.sberai.service.context.model.psiFacade

import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.refactoring.suggested.startOffset
import com.syderix.sberai.service.context.util.SignatureExtractor

data class ClassFacade(
    val signature: String,

    val psiRoot: PsiElement,
) : BaseFacade {


    companion object {

        fun fromPsiElement(root: PsiElement): ClassFacade {
            // Blank children are dropped and the rest trimmed and joined by single spaces, so
            // child texts "public", "", "class", "A" give "public class A".
            val signature = getClassSignature(root).filter { !it.text.isBlank() }
                .joinToString(separator = " ") { it.text.trim() }
            return ClassFacade(signature, root)
        }


        /**
         * Only a CLASS element yields a non-empty list. Children are collected in order. At the
         * LBRACE it returns without the brace only if an IMPLEMENTS_LIST has already been
         * collected; otherwise the brace is added and collection goes on.
         */
        private fun getClassSignature(psiElement: PsiElement): MutableList<PsiElement> {
            if (psiElement.elementType.toString() == "CLASS") {
                val result = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    if ("LBRACE" == child.elementType.toString()) {
                        if (result.any { it.elementType.toString() == "IMPLEMENTS_LIST" })
                            return result
                    }
                    result.add(child)
                }
                return result
            }
            return mutableListOf()
        }


        /**
         * Collects a METHOD's children up to, but not including, its CODE_BLOCK, so the body is
         * left out. A method with no block keeps every child.
         */
        private fun getMethodSignature(psiElement: PsiElement): MutableList<PsiElement> {
            if (psiElement.elementType.toString() == "METHOD") {
                val result = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    if ("CODE_BLOCK" == child.elementType.toString())
                        return result
                    result.add(child)
                }
                return result
            }
            return mutableListOf()
        }

        /**
         * Collects a FIELD's children up to the EQ token, so for "int x = 5;" the parts before "="
         * are kept and the initializer is dropped. A field without EQ keeps all children.
         */
        private fun getFieldSignature(psiElement: PsiElement): MutableList<PsiElement> {
            if (psiElement.elementType.toString() == "FIELD") {
                val result = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    if ("EQ" == child.elementType.toString())
                        return result
                    result.add(child)
                }
                return result
            }
            return mutableListOf()
        }


        /**
         * Depth-first collection of elements of the given type that halts at a CLASS_KEYWORD. A
         * keyword element yields nothing, and a keyword child ends the walk over its remaining
         * siblings. From a class root it therefore reaches the modifiers before the class keyword,
         * but not the name or body.
         */
        private fun scanAST(psiElement: PsiElement, elementType: String): MutableList<PsiElement> {
            if (psiElement.elementType.toString() == "CLASS_KEYWORD") {
                return mutableListOf()
            }
            val result = mutableListOf<PsiElement>()
            if (psiElement.elementType.toString() == elementType) {
                result.add(psiElement)
            }

            for (child in psiElement.children) {
                if (child.elementType.toString() == "CLASS_KEYWORD") {
                    return result
                }
                result.addAll(scanAST(child, elementType))
            }
            return result
        }

    }


    /**
     * Drops methods whose enclosing class is nested and is not this class; a method with no
     * enclosing class is kept.
     */
    fun getMethods(): List<MethodFacade> {
        return SignatureExtractor.scanAST(psiRoot, "METHOD").map {
            // Each method is paired with its signature children, with blank ones removed.
            MethodFacade(
                it,
                getMethodSignature(it).filter { !it.text.isBlank() }
            )
        }.filter { it.containingClass()?.let { c -> c.psiRoot == psiRoot || !c.isInner() } != false }
    }

    /**
     * Same scan and nesting filter as getMethods, applied to FIELD elements, with each signature
     * cut before any initializer.
     */
    fun getFields(): List<FieldFacade> {
        return SignatureExtractor.scanAST(psiRoot, "FIELD").map {
            FieldFacade(
                it,
                getFieldSignature(it).filter { !it.text.isBlank() }
            )
        }.filter { it.containingClass()?.let { c -> c.psiRoot == psiRoot || !c.isInner() } != false }
    }

    override fun toString(): String {
        // Prints the header, then one tab-indented line per field and per method, then "}". A
        // class with no members prints just the header followed by " {\n}".
        return "$signature {\n" +
                (if (this.getFields().isEmpty()) "" else (("\t" + this.getFields()
                    .joinToString(separator = "\n\t") + "\n")))+
                (if (this.getMethods().isEmpty()) "" else (("\t" + this.getMethods()
                    .joinToString(separator = "\n\t") + "\n")))+
                "}"
    }

    override fun getName(): String {
        // Gathers IDENTIFIER and CLASS_KEYWORD elements in preorder and returns the first
        // identifier after the first class keyword, which skips annotation names in the modifiers.
        // For example, "@Foo class Bar" gives [Foo, class, Bar] and returns "Bar". With no
        // keyword, indexOfFirst returns -1, nothing is dropped and the first identifier wins. It
        // returns an empty string if there is no identifier.
        val psiElements = scanNameAST(this.psiRoot)
        return psiElements.drop(psiElements.indexOfFirst { it.elementType.toString() == "CLASS_KEYWORD" } + 1)
            .firstOrNull { it.elementType.toString() == "IDENTIFIER" }?.text ?: ""
    }

    override fun getFullText(): String {
        return psiRoot.text
    }

    fun getParentClass(): ClassFacade? {
        // Takes the first identifier in the first EXTENDS_LIST, asks the file's view provider for
        // the reference at its start offset and resolves it. If any step is missing, such as no
        // extends clause or an unresolved type, the result is null.
        return SignatureExtractor.scanAST(psiRoot,"EXTENDS_LIST").firstOrNull()
            ?.let { SignatureExtractor.scanAST(it,"IDENTIFIER").firstOrNull() }
            ?.let { el ->
                el.containingFile?.viewProvider?.findReferenceAt(el.startOffset) }
            ?.resolve()
            ?.let { fromPsiElement(it) }
    }

    fun isPrivate(): Boolean {
        // Relies on scanAST stopping at the class keyword, so only the modifiers before it are
        // checked, not the members in the body.
        return scanAST(psiRoot,"PRIVATE_KEYWORD").isNotEmpty()
    }

    fun isProtected(): Boolean {
        return scanAST(psiRoot,"PROTECTED_KEYWORD").isNotEmpty()
    }




    fun isInner(): Boolean {
        // True when any ancestor, not just the direct parent, is a CLASS element. The walk starts
        // at the parent, so the root itself is not counted.
        var node = psiRoot.parent

        while (node != null) {
            if (node.elementType.toString() == "CLASS") return true
            node = node.parent
        }

        return false
    }

    private fun scanNameAST(psiElement: PsiElement): MutableList<PsiElement> {
        val result = mutableListOf<PsiElement>()
        if (listOf("IDENTIFIER", "CLASS_KEYWORD").contains(psiElement.elementType.toString())) {
            result.add(psiElement)
        }
        for (child in psiElement.children) {
            result.addAll(scanNameAST(child))
        }
        return result
    }
}
