/*
 * Builds a class-body entry for each named top-level Kotlin class from the full PSI tree, using
 * the class element's own text range.
 */
package com.tellavan.context.index

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileContent
import com.syderix.sberai.context.index.ClassBodiesProvider
import com.syderix.sberai.context.index.entities.IndexableClassBody
import org.jetbrains.kotlin.psi.KtClass

private const val ANONYMOUS_ID = "<anonymous>"

internal class KotlinClassBodiesProvider : ClassBodiesProvider {

    override fun extract(fileContent: FileContent): List<IndexableClassBody> {
        val root = fileContent.psiFile

        // getChildrenOfTypeAsList looks only at direct children of the file, so classes nested
        // inside other declarations are not indexed.
        return PsiTreeUtil.getChildrenOfTypeAsList(root, KtClass::class.java).asSequence()
            .map { it.name to it.textRange }
            .filter { (name, _) -> name != null && name != ANONYMOUS_ID }
            .map { (name, textRange) ->
                IndexableClassBody(name!!, fileContent.file, textRange)
            }.toList()
    }

}
