// Stand-in for the IntelliJ Platform: a leaf of a syntax tree (none are built without a parser).
package com.intellij.psi.impl.source.tree

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

abstract class LeafPsiElement : PsiElement {
    abstract val elementType: IElementType
}
