/*
 * Lists the names of top-level Kotlin classes from the file's PSI after asserting read access,
 * like the body provider but keeping no ranges.
 */
package com.tellavan.context.index

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.ClassNamesProvider
import com.syderix.sberai.context.index.entities.IndexableClassName
import org.jetbrains.kotlin.psi.KtClass

private const val ANONYMOUS_ID = "<anonymous>"

internal class KotlinClassNamesProvider : ClassNamesProvider {

    override fun extract(fileContent: FileContent): List<IndexableClassName> {
        ThreadingAssertions.assertReadAccess()
        val root = fileContent.psiFile
        return PsiTreeUtil.getChildrenOfTypeAsList(root, KtClass::class.java).asSequence()
            .mapNotNull { it.name }
            .filter { it != ANONYMOUS_ID }
            .map { IndexableClassName(it) }.toList()
    }

}
