// Stand-in for the IntelliJ Platform: a depth-first walk over the PSI that exists, optionally within a range.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SyntaxTraverser<T : PsiElement> private constructor(private val root: T, private val range: TextRange?) : Iterable<T> {
    fun onRange(range: TextRange): SyntaxTraverser<T> = SyntaxTraverser(root, range)

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<T> = sequence {
        val stack = ArrayDeque<PsiElement>().apply { add(root) }
        while (stack.isNotEmpty()) {
            val e = stack.removeLast()
            if (range != null && (e.textRange as TextRange?)?.intersects(range) != true) continue
            yield(e as T)
            e.children.reversed().forEach(stack::addLast)
        }
    }.iterator()

    companion object {
        @JvmStatic fun psiTraverser(root: PsiElement): SyntaxTraverser<PsiElement> = SyntaxTraverser(root, null)
    }
}
