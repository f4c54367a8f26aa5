/*
 * Declares four language extension points, for class names, symbol names, class bodies and symbol
 * bodies. The embedding indexes ask every provider registered for a file's language to extract its
 * entities from the indexed file content.
 */
package com.syderix.sberai.context.index

import com.intellij.lang.LanguageExtension
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.entities.IndexableClassBody
import com.syderix.sberai.context.index.entities.IndexableClassName
import com.syderix.sberai.context.index.entities.IndexableSymbolBody
import com.syderix.sberai.context.index.entities.IndexableSymbolName

// Per-language extraction of what the embedding indexes embed; each is a language extension point.

interface ClassNamesProvider {
    /**
     * Receives the file content as the indexer sees it; an empty list adds nothing for that file.
     */
    fun extract(fileContent: FileContent): List<IndexableClassName>

    companion object {
        // Read through allForLanguage, so several providers for one language all contribute.
        val EP = LanguageExtension<ClassNamesProvider>("com.syderix.sberai.classNamesProvider")
    }
}

interface SymbolNamesProvider {
    fun extract(fileContent: FileContent): List<IndexableSymbolName>

    companion object {
        val EP = LanguageExtension<SymbolNamesProvider>("com.syderix.sberai.symbolNamesProvider")
    }
}

interface ClassBodiesProvider {
    fun extract(fileContent: FileContent): List<IndexableClassBody>

    companion object {
        val EP = LanguageExtension<ClassBodiesProvider>("com.syderix.sberai.classBodiesProvider")
    }
}

interface SymbolBodiesProvider {
    fun extract(fileContent: FileContent): List<IndexableSymbolBody>

    companion object {
        val EP = LanguageExtension<SymbolBodiesProvider>("com.syderix.sberai.symbolBodiesProvider")
    }
}
