// Stand-in for the IntelliJ Platform (Kotlin plug-in).
package org.jetbrains.kotlin.psi.stubs.elements

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

class KtObjectElementType(debugName: String) : IElementType(debugName, Language.findLanguageByID("kotlin"))
