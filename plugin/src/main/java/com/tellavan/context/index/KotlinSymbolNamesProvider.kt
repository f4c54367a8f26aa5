/*
 * Collects the names of Kotlin functions declared in an indexed file as indexable symbol names. It
 * searches the file's PSI tree at any depth for function nodes, drops those without a name or with
 * the anonymous marker, and wraps each remaining name.
 */
package com.tellavan.context.index

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.SymbolNamesProvider
import com.syderix.sberai.context.index.entities.IndexableSymbolName
import org.jetbrains.kotlin.psi.KtFunction

/**
 * Name value that extract drops from its results.
 */
private const val ANONYMOUS_ID = "<anonymous>"

class KotlinSymbolNamesProvider : SymbolNamesProvider {
    override fun extract(fileContent: FileContent): List<IndexableSymbolName> {
        // PSI may only be read under read access, so a call from any other context fails here.
        ThreadingAssertions.assertReadAccess()
        return PsiTreeUtil.findChildrenOfAnyType(
            fileContent.psiFile,
            false,
            KtFunction::class.java,
        ).asSequence()
            .mapNotNull { (it as KtFunction).name }
            .filter { it != ANONYMOUS_ID }
            .map { IndexableSymbolName(it) }
            .toList()
    }
}
