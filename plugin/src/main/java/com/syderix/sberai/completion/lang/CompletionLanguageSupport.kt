/*
 * Per-language completion support, found through a language extension point and supplying an
 * import handler.
 */
package com.syderix.sberai.completion.lang

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

interface CompletionLanguageSupport {

    val importHandler: ImportHandler

    companion object {
        val EP = LanguageExtension<CompletionLanguageSupport>("com.syderix.sberai.completion.languageSupport")
        /**
         * Returns null when no implementation is registered for the language.
         */
        fun get(language: Language): CompletionLanguageSupport? = EP.forLanguage(language)
    }
}
