/*
 * Builds a body entry for each named Kotlin function anywhere in the file, pairing its name with
 * the file and its text range.
 */
package com.tellavan.context.index

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.SymbolBodiesProvider
import com.syderix.sberai.context.index.entities.IndexableSymbolBody
import org.jetbrains.kotlin.psi.KtFunction

internal class KotlinSymbolBodiesProvider : SymbolBodiesProvider {

    override fun extract(fileContent: FileContent): List<IndexableSymbolBody> {
        val root = fileContent.psiFile

        // Unlike the class providers, this searches all descendants, so top-level functions,
        // member functions and functions nested in other functions or classes are all included.
        return PsiTreeUtil.findChildrenOfAnyType(root, false, KtFunction::class.java).asSequence()
            .map { it.name to it.textRange }
            .filter { (name, _) -> name != null && name != "<anonymous>" }
            .map { (name, textRange) ->
                IndexableSymbolBody(name!!, fileContent.file, textRange)
            }.toList()
    }

}

private const val ANONYMOUS_ID = "<anonymous>"
