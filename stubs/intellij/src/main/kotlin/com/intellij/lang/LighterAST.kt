// Stand-in for the IntelliJ Platform: the light syntax tree used by indexers.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

interface LighterASTNode {
    val tokenType: IElementType
    val startOffset: Int
    val endOffset: Int
}

abstract class LighterAST {
    abstract val root: LighterASTNode
    abstract fun getChildren(parent: LighterASTNode): List<LighterASTNode>
}
