// Stand-in for the IntelliJ Platform.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

/**
 * CLASS and METHOD are plain IElementType objects here, while in IntelliJ they are Java stub
 * element types.
 */
object JavaElementType {
    @JvmField val CLASS = IElementType("CLASS", Language.findLanguageByID("JAVA"))
    @JvmField val METHOD = IElementType("METHOD", Language.findLanguageByID("JAVA"))
}
