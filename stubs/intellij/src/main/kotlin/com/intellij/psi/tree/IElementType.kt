// Stand-in for the IntelliJ Platform: element types print as their debug name.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IElementType(val debugName: String, val language: Language?) {
    override fun toString() = debugName
}
