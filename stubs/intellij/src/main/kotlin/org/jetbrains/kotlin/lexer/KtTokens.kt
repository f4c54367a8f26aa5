// Stand-in for the IntelliJ Platform (Kotlin plug-in): Kotlin token types.
package org.jetbrains.kotlin.lexer

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

/**
 * The language is looked up by the id "kotlin" and is null if none is registered, whereas the
 * plug-in's tokens always carry its own Kotlin language object.
 */
open class KtToken(debugName: String) : IElementType(debugName, Language.findLanguageByID("kotlin"))

class KtModifierKeywordToken(val value: String) : KtToken(value)

object KtTokens {
    @JvmField val IDENTIFIER = KtToken("IDENTIFIER")
    @JvmField val OBJECT_KEYWORD = KtToken("object")
    @JvmField val PUBLIC_KEYWORD = KtModifierKeywordToken("public")
    @JvmField val PRIVATE_KEYWORD = KtModifierKeywordToken("private")
    @JvmField val PROTECTED_KEYWORD = KtModifierKeywordToken("protected")
    @JvmField val INTERNAL_KEYWORD = KtModifierKeywordToken("internal")
    @JvmField val ABSTRACT_KEYWORD = KtModifierKeywordToken("abstract")
    @JvmField val OPEN_KEYWORD = KtModifierKeywordToken("open")
    @JvmField val FINAL_KEYWORD = KtModifierKeywordToken("final")
    @JvmField val OVERRIDE_KEYWORD = KtModifierKeywordToken("override")
    @JvmField val DATA_KEYWORD = KtModifierKeywordToken("data")
    @JvmField val SEALED_KEYWORD = KtModifierKeywordToken("sealed")
    @JvmField val CONST_KEYWORD = KtModifierKeywordToken("const")
    @JvmField val SUSPEND_KEYWORD = KtModifierKeywordToken("suspend")
    @JvmField val INLINE_KEYWORD = KtModifierKeywordToken("inline")
    @JvmField val OPERATOR_KEYWORD = KtModifierKeywordToken("operator")
    @JvmField val INFIX_KEYWORD = KtModifierKeywordToken("infix")
    @JvmField val LATEINIT_KEYWORD = KtModifierKeywordToken("lateinit")
}
