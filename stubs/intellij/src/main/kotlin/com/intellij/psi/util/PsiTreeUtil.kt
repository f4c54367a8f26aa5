// Stand-in for the IntelliJ Platform: tree helpers over the PSI that exists (files have no children here).
@file:JvmName("PsiTreeUtilKt")
package com.intellij.psi.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.tree.IElementType

object PsiTreeUtil {
    private fun PsiElement?.up(): PsiElement? = (this?.parent as PsiElement?)?.takeIf { this !is PsiFile }

    private fun descendants(root: PsiElement, strict: Boolean): Sequence<PsiElement> = sequence {
        if (!strict) yield(root)
        for (c in root.children) yieldAll(descendants(c, false))
    }

    @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? = getParentOfType(element, aClass, true)

    @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? =
        getParentOfType(element, strict, aClass)

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, strict: Boolean, vararg classes: Class<out T>): T? =
        generateSequence(if (strict) element.up() else element) { it.up() }.firstOrNull { e -> classes.any { it.isInstance(e) } } as T?

    @JvmStatic fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>): T? =
        element?.let { descendants(it, true).filterIsInstance(aClass).firstOrNull() }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T : PsiElement> findChildrenOfAnyType(element: PsiElement?, strict: Boolean, vararg classes: Class<out T>): Collection<T> =
        element?.let { descendants(it, strict).filter { e -> classes.any { c -> c.isInstance(e) } }.toList() as List<T> }.orEmpty()

    @JvmStatic fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
        element?.children?.filterIsInstance(aClass).orEmpty()

    @JvmStatic fun <T : PsiElement> collectElementsOfType(element: PsiElement?, vararg classes: Class<out T>): Collection<T> =
        findChildrenOfAnyType(element, false, *classes)

    @JvmStatic fun <T : PsiElement> processElements(element: PsiElement?, processor: PsiElementProcessor<T>): Boolean {
        @Suppress("UNCHECKED_CAST")
        return element == null || descendants(element, false).all { processor.execute(it as T) }
    }

    /**
     * The platform climbs to the parent's next sibling and skips whitespace and comments, but this
     * looks only at the element's own next sibling.
     */
    @JvmStatic fun nextCodeLeaf(element: PsiElement): PsiElement? = element.nextSibling?.let(::getDeepestFirst)

    /**
     * Likewise, only the previous sibling is used, with no climb and no skipping of whitespace or
     * comments.
     */
    @JvmStatic fun prevCodeLeaf(element: PsiElement): PsiElement? = element.prevSibling?.let(::getDeepestLast)

    @JvmStatic fun getDeepestFirst(element: PsiElement): PsiElement = generateSequence(element) { it.firstChild }.last()

    @JvmStatic fun getDeepestLast(element: PsiElement): PsiElement = generateSequence(element) { it.lastChild }.last()

    @JvmStatic fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean =
        ancestor != null && generateSequence(if (strict) element.up() else element) { it.up() }.any { it == ancestor }

    @JvmStatic fun findCommonParent(element1: PsiElement, element2: PsiElement): PsiElement? {
        val ancestors = generateSequence(element1) { it.up() }.toSet()
        return generateSequence(element2) { it.up() }.firstOrNull { it in ancestors }
    }
}

object PsiUtilCore {
    @JvmStatic fun getVirtualFile(element: PsiElement?): VirtualFile? = (element?.containingFile as PsiFile?)?.virtualFile
}

object PropertyUtilBase {
    /**
     * isStatic is ignored here, while the platform only returns a getter whose static modifier
     * matches it.
     */
    @JvmStatic fun findPropertyGetter(aClass: com.intellij.psi.PsiClass?, propertyName: String, isStatic: Boolean, checkSuperMethods: Boolean): com.intellij.psi.PsiMethod? {
        val suffix = propertyName.replaceFirstChar { it.uppercaseChar() }
        return listOf("get$suffix", "is$suffix").firstNotNullOfOrNull { n ->
            aClass?.findMethodsByName(n, checkSuperMethods)?.firstOrNull { it.parameterList.parameters.isEmpty() }
        }
    }
}

val PsiElement?.elementType: IElementType? get() = this?.node?.elementType

val PsiElement.startOffset: Int get() = textRange.startOffset

val PsiElement.endOffset: Int get() = textRange.endOffset

