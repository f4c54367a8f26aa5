// Stand-in for the IntelliJ Platform.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

interface ASTNode {
    val elementType: IElementType
}
