package com.syderix.sberai.service.context.model.psiFacade

import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.syderix.sberai.service.context.util.SignatureExtractor

/**
 * A facade to wrap PSI class element
 */
data class ClassFacade(
    val signature: String,
    val psiRoot: PsiElement,
) : BaseFacade {
    /**
     * Extracts all methods located directly inside class (excluding those from nested classes)
     *
     * @return List of [MethodFacade] wrapped PsiElements
     */
    fun getMethods(): List<MethodFacade> {
        // Only methods whose nearest enclosing class is this class (or which have no enclosing
        // class) are kept. Blank elements are dropped so the signature holds no whitespace
        // children.
        return SignatureExtractor.scanAST(psiRoot, "METHOD")
            .map {
                MethodFacade(it, getMethodSignature(it).filter { it.text.isNotBlank() })
            }
            .filter { it.containingClass()?.let { c -> c.psiRoot == psiRoot } ?: true }
    }

    /**
     * Extracts all fields located directly inside class (excluding those from nested classes)
     *
     * @return List of [FieldFacade] wrapped PsiElements
     */
    fun getFields(): List<FieldFacade> {
        // Applies the same nesting filter as getMethods. The initializer is cut off, so "int x =
        // 5;" is shown as "int x".
        return SignatureExtractor.scanAST(psiRoot, "FIELD")
            .map {
                FieldFacade(it, getFieldSignature(it).filter { it.text.isNotBlank() })
            }
            .filter { it.containingClass()?.let { c -> c.psiRoot == psiRoot } ?: true }
    }

    /**
     * Gives "signature {", then each field and each method on its own tab-indented line, then "}".
     * With no members this is "signature {\n}". Fields and methods are re-extracted on every call.
     */
    override fun toString(): String =
        """$signature {
${if (getFields().isNotEmpty()) "\t" + getFields().joinToString ("\n\t") + "\n" else ""}${if (getMethods().isNotEmpty()) "\t" + getMethods().joinToString ("\n\t") + "\n" else ""}}"""

    override fun getName(): String {
        val psiElements = scanNameAST(psiRoot)
        // If no CLASS_KEYWORD is found, the index is -1 and drop(0) searches from the start.
        val classKeywordIndex = psiElements.indexOfFirst { it.elementType.toString() == "CLASS_KEYWORD" }
        // Identifiers before the keyword, such as annotation names, are skipped. The first
        // identifier after it is the class name. Returns "" if there is none.
        return psiElements.drop(classKeywordIndex + 1).find { it.elementType.toString() == "IDENTIFIER" }?.text ?: ""
    }

    override fun getFullText() = psiRoot.text

    /**
     * Checks whether the class is located in another class
     *
     * @return True if the class is an inner class
     */
    fun isInner(): Boolean {
        // Starts from the parent, so the class itself is not counted. A CLASS ancestor at any
        // depth makes it inner.
        var node = psiRoot.parent
        while (node != null) {
            if (node.elementType.toString() == "CLASS")
                return true
            node = node.parent
        }
        return false
    }

    private fun scanNameAST(psiElement: PsiElement): List<PsiElement> {
        val r = mutableListOf<PsiElement>()

        if (psiElement.elementType.toString() in listOf("IDENTIFIER", "CLASS_KEYWORD"))
            r.add(psiElement)

        for (child in psiElement.children)
            r.addAll(scanNameAST(child))

        return r
    }

    companion object {
        /**
         * Creates a facade for a PSI class element, using its declaration header as the signature
         */
        fun fromPsiElement(root: PsiElement): ClassFacade {
            // A root that is not a CLASS gives an empty signature.
            val signature = getClassSignature(root).filter { it.text.isNotBlank() }.joinToString(" ") { it.text.trim() }
            return ClassFacade(signature, root)
        }

        private fun getClassSignature(psiElement: PsiElement): List<PsiElement> {
            if (psiElement.elementType.toString() != "CLASS")
                return emptyList()

            else {
                val r = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    // The header ends at the first LBRACE after an IMPLEMENTS_LIST. Without one,
                    // every child, including the body, is kept.
                    if (child.elementType.toString() == "LBRACE" &&
                        r.any { it.elementType.toString() == "IMPLEMENTS_LIST" }
                    )
                        return r

                    r.add(child)
                }
                return r
            }
        }

        private fun getMethodSignature(psiElement: PsiElement): List<PsiElement> {
            if (psiElement.elementType.toString() != "METHOD")
                return emptyList()

            else {
                val r = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    // A method without a CODE_BLOCK, such as an abstract one, keeps all its
                    // children.
                    if (child.elementType.toString() == "CODE_BLOCK")
                        return r
                    r.add(child)
                }
                return r
            }
        }

        private fun getFieldSignature(psiElement: PsiElement): List<PsiElement> {
            if (psiElement.elementType.toString() != "FIELD")
                return emptyList()

            else {
                val r = mutableListOf<PsiElement>()
                for (child in psiElement.children) {
                    // The signature stops before "=", which leaves out the initializer.
                    if (child.elementType.toString() == "EQ")
                        return r
                    r.add(child)
                }
                return r

            }
        }

        private fun scanAST(psiElement: PsiElement, elementType: String): List<PsiElement> {
            val r = mutableListOf<PsiElement>()
            if (psiElement.elementType.toString() == "CLASS_KEYWORD")
                return emptyList()

            if (psiElement.elementType.toString() == elementType)
                r.add(psiElement)

            for (child in psiElement.children) {
                if (child.elementType.toString() == "CLASS_KEYWORD")
                    return r

                r.addAll(scanAST(child, elementType))
            }

            return r
        }
    }
}
