// Stand-in for the IntelliJ Platform: no light trees carry Java names here.
package com.intellij.psi.impl.source

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode

object JavaLightTreeUtil {
    @JvmStatic fun getNameIdentifierText(tree: LighterAST, idOwner: LighterASTNode): String? = null
}
